/*
 * Asks the user about each requested permission through a chain of dialogs. ask shows the dialog
 * for one index, and each answer stores the choice and then asks about the next index. The
 * permissions and results arrays stay index-aligned and are returned together once the index
 * reaches the end.
 */
package com.genexus.android.superapps.security.permissions

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.genexus.android.R
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.superapps.security.permissions.contracts.MiniAppContracts.RequestPermission

/**
 * Asks the user, one permission at a time, whether the mini app may use it, records each answer, and
 * returns RESULT_OK with the permission names and their results.
 */
class MiniAppPermissionRequestActivity : Activity() {
    private lateinit var miniApp: MiniApp
    private lateinit var permissions: Array<String>
    private lateinit var results: IntArray

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rebuilds the mini app from the intent's id, version (0 when absent) and name. The name
        // appears in the dialog text.
        miniApp = MiniApp(intent.getStringExtra(RequestPermission.EXTRAS_PERMISSIONS_MINIAPP_ID), intent.getIntExtra(RequestPermission.EXTRAS_PERMISSIONS_MINIAPP_VERSION, 0))
        miniApp.name = intent.getStringExtra(RequestPermission.EXTRAS_PERMISSIONS_MINIAPP_NAME)
        permissions = intent.getStringArrayExtra(RequestPermission.EXTRA_PERMISSIONS) ?: emptyArray()
        // Every result starts as denied until the user answers.
        results = IntArray(permissions.size) { PackageManager.PERMISSION_DENIED }
        // With no permissions in the intent, ask(0) finishes at once and returns empty arrays.
        ask(0)
    }

    private fun ask(index: Int) {
        // Equality ends the chain, and no index is skipped because each answer asks about index +
        // 1.
        if (index == permissions.size) {
            setResult(RESULT_OK, Intent()
                .putExtra(RequestPermission.EXTRA_PERMISSIONS, permissions)
                .putExtra(RequestPermission.EXTRA_PERMISSION_GRANT_RESULTS, results))
            finish()
            return
        }
        // Stores the choice in the super apps permission store as soon as it is given, before the
        // next dialog appears.
        val answer = { granted: Boolean ->
            Services.SuperApps.permissions.set(miniApp, permissions[index], granted)
            results[index] = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            ask(index + 1)
        }
        // The dialog cannot be dismissed without pressing a button, so every permission gets an
        // answer before the next one is asked.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.miniapp_permission_request, miniApp.name, permissions[index]))
            .setCancelable(false)
            .setPositiveButton(R.string.miniapp_permission_allow) { _, _ -> answer(true) }
            .setNegativeButton(R.string.miniapp_permission_deny) { _, _ -> answer(false) }
            .show()
    }
}
