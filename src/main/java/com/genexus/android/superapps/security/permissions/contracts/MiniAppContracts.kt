/*
 * Provides two activity result contracts that ask whether a MiniApp holds permissions, one for a
 * single permission and one for a list. Each first tries getSynchronousResult, which consults
 * Services.SuperApps.permissions and answers at once when nothing needs asking. Otherwise the
 * launcher uses createIntent, and both contracts share getIntent to open
 * MiniAppPermissionRequestActivity with the MiniApp's id, version, name and the permission names.
 * When that activity returns, parseResult reads the names and grant results back from the result
 * intent's extras, under the keys defined in the companion object.
 */
package com.genexus.android.superapps.security.permissions.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.activity.result.contract.ActivityResultContract

import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.superapps.security.permissions.MiniAppPermissionRequestActivity

/**
 * Contracts to request MiniApp permissions.
 */
class MiniAppContracts private constructor() {

    /**
     * Check multiple miniapp permissions.
     */
    class RequestMultiplePermissions : ActivityResultContract<MultiplePermissionRequest, Map<String, Boolean>>() {

        override fun createIntent(context: Context, input: MultiplePermissionRequest): Intent {
            return RequestPermission.getIntent(context, input.miniApp, input.permissions)
        }

        override fun getSynchronousResult(context: Context, input: MultiplePermissionRequest): SynchronousResult<Map<String, Boolean>>? {
            // An empty request yields an empty map right away, so the activity is never opened
            // when there is nothing to ask.
            if (input.permissions.isEmpty()) return SynchronousResult(emptyMap<String, Boolean>())

            // The whole map is answered synchronously only when every permission passes the check;
            // one missing permission sends the full list through the activity, including the ones
            // already granted.
            val allPermissionsGranted = input.permissions.all { Services.SuperApps.permissions.check(input.miniApp, it) }
            return if (allPermissionsGranted) {
                SynchronousResult(input.permissions.associateWith { true })
            } else {
                null
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
            // We don't care about resultCode
            if (intent == null) return emptyMap()
            // Names and results are read as parallel arrays; if either extra is absent the result
            // is an empty map rather than a partial one.
            val grantedPermissions = intent.getStringArrayExtra(RequestPermission.EXTRA_PERMISSIONS)
            val grantedResults = intent.getIntArrayExtra(RequestPermission.EXTRA_PERMISSION_GRANT_RESULTS)
            if (grantedResults == null || grantedPermissions == null) return emptyMap()

            // A result of -5 carries no grant state and maps to null
            val results = grantedResults.map { if (it == -5) null else it == PackageManager.PERMISSION_GRANTED }
            // zip pairs each name with the result at the same position and stops at the shorter
            // list, so names [CAMERA, LOCATION] with results [PERMISSION_GRANTED] give a map
            // holding only CAMERA to true.
            return grantedPermissions.filterNotNull().zip(results).toMap() as Map<String, Boolean>
        }
    }

    /**
     * Check if a miniapp has a specific permission.
     */
    class RequestPermission : ActivityResultContract<SinglePermissionRequest, Boolean>() {

        override fun createIntent(context: Context, input: SinglePermissionRequest): Intent {
            return getIntent(context, input.miniApp, arrayOf(input.permission))
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            val grantedPermissions = intent?.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS)
            // The answer is true only when the activity finished with RESULT_OK and at least one
            // returned result is PERMISSION_GRANTED; a missing intent or a missing results array
            // yields false.
            return resultCode == Activity.RESULT_OK && grantedPermissions != null && grantedPermissions.any { it == PackageManager.PERMISSION_GRANTED }
        }

        override fun getSynchronousResult(context: Context, input: SinglePermissionRequest): SynchronousResult<Boolean>? {
            // A null return tells the launcher to start the activity built by createIntent.
            return if (Services.SuperApps.permissions.check(input.miniApp, input.permission)) SynchronousResult(true) else null
        }

        companion object {
            const val ACTION_REQUEST_MINIAPP_PERMISSIONS = "com.genexus.android.superapps.contract.action.REQUEST_PERMISSIONS"
            const val EXTRAS_PERMISSIONS_MINIAPP_ID = "com.genexus.android.superapps.extra.REQUEST_MINIAPP_ID"
            const val EXTRAS_PERMISSIONS_MINIAPP_VERSION = "com.genexus.android.superapps.extra.REQUEST_MINIAPP_VERSION"
            const val EXTRAS_PERMISSIONS_MINIAPP_NAME = "com.genexus.android.superapps.extra.REQUEST_MINIAPP_NAME"
            const val EXTRA_PERMISSIONS = "com.genexus.android.superapps.extra.REQUEST_PERMISSIONS_NAMES"
            const val EXTRA_PERMISSION_GRANT_RESULTS = "com.genexus.android.superapps.extra.REQUEST_PERMISSIONS_RESULTS"

            /**
             * Single and multiple requests both go through this intent, so the activity always
             * receives the same extras; a single permission is passed as a one-element array.
             */
            internal fun getIntent(context: Context, miniApp: MiniApp, permissions: Array<out String>): Intent {
                return Intent(context, MiniAppPermissionRequestActivity::class.java).apply {
                    action = ACTION_REQUEST_MINIAPP_PERMISSIONS
                    putExtra(EXTRAS_PERMISSIONS_MINIAPP_ID, miniApp.id)
                    putExtra(EXTRAS_PERMISSIONS_MINIAPP_VERSION, miniApp.version)
                    putExtra(EXTRAS_PERMISSIONS_MINIAPP_NAME, miniApp.name)
                    putExtra(EXTRA_PERMISSIONS, permissions)
                }
            }
        }
    }
}
