/*
 * Robolectric tests for the activity result contracts that ask the user to grant mini app
 * permissions. ask launches MiniAppPermissionRequestActivity with the contract's intent and clicks
 * the given dialog buttons in order, idling the main looper after each click. It then requires the
 * activity to finish and parses its result code and intent through the contract. Answers are
 * stored in Services.SuperApps.permissions, and getSynchronousResult reads that store so that
 * decided requests skip the dialog.
 */
package com.genexus.android.superapps.security.permissions

import android.app.Activity.RESULT_OK
import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_POSITIVE
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.genexus.android.TestHost
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.superapps.security.permissions.contracts.*
import com.genexus.android.superapps.security.permissions.contracts.MiniAppContracts.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MiniAppPermissionsTest {
    private val app = MiniApp("m", 1)
    // TestHost.start runs for each test instance and returns the context used to build intents.
    private val ctx = TestHost.start()

    // One button per dialog, in the order the permissions are asked.
    private fun <I, O> ActivityResultContract<I, O>.ask(input: I, vararg buttons: Int): O {
        val a = Robolectric.buildActivity(MiniAppPermissionRequestActivity::class.java, createIntent(ctx, input)).setup().get()
        buttons.forEach { ShadowAlertDialog.getLatestAlertDialog().getButton(it).performClick(); ShadowLooper.idleMainLooper() }
        assertTrue(a.isFinishing)
        return parseResult(shadowOf(a).resultCode, shadowOf(a).resultIntent)
    }

    @Test
    fun requestPermissionAsksTheUser() {
        val contract = RequestPermission()
        val camera = SinglePermissionRequest(app, "camera")
        // An undecided permission has no synchronous result, so the dialog is needed.
        assertNull(contract.getSynchronousResult(ctx, camera))
        assertTrue(contract.ask(camera, BUTTON_POSITIVE))
        // After the positive answer, the stored grant is returned at once.
        assertTrue(contract.getSynchronousResult(ctx, camera)!!.value)
        assertFalse(contract.ask(SinglePermissionRequest(app, "gps"), BUTTON_NEGATIVE))
    }

    @Test
    fun requestMultiplePermissionsAsksForEach() {
        val request = MultiplePermissionRequest(app, arrayOf("camera", "gps"))
        // Each permission gets its own dialog: the positive button grants camera and the negative
        // one denies gps.
        assertEquals(mapOf("camera" to true, "gps" to false), RequestMultiplePermissions().ask(request, BUTTON_POSITIVE, BUTTON_NEGATIVE))
        // The answers stay in the permission store after the activity finishes.
        assertEquals(listOf(true, false), request.permissions.map { Services.SuperApps.permissions.check(app, it) })
    }

    @Test
    fun synchronousResultsAndParsing() {
        val multiple = RequestMultiplePermissions()
        fun sync(vararg p: String) = multiple.getSynchronousResult(ctx, MultiplePermissionRequest(app, p))?.value
        Services.SuperApps.permissions.set(app, "camera", true)
        // Expects no permissions to give an empty map, all decided to give their values, and any
        // undecided to give null, which means the dialog is needed.
        assertEquals(listOf(emptyMap(), mapOf("camera" to true), null), listOf(sync(), sync("camera"), sync("camera", "gps")))
        val names = Intent().putExtra(RequestPermission.EXTRA_PERMISSIONS, arrayOf("a", "b"))
        // Names without grant results parse as an empty map for the multiple contract and as false
        // for the single one.
        assertEquals(emptyMap<String, Boolean>(), multiple.parseResult(RESULT_OK, names))
        assertFalse(RequestPermission().parseResult(RESULT_OK, names))
        names.putExtra(RequestPermission.EXTRA_PERMISSION_GRANT_RESULTS, intArrayOf(-5, 0))
        // Expects grant code 0 to read as true and the unrecognised -5 as null.
        assertEquals(mapOf("a" to null, "b" to true), multiple.parseResult(RESULT_OK, names))
    }
}
