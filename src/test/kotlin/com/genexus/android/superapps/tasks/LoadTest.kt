/*
 * Robolectric tests for loading mini apps: native startup, provisioning loads through the external
 * API, prototyping loads, load failures and cache invalidation. Helpers load through
 * Services.SuperApps, read the next started activity, and list cached ids. cache creates a cached
 * mini app whose lastUsed lies a given number of days in the past. Startup work runs on background
 * threads, so nativeLoadAndStartup joins them before checking its results.
 */
package com.genexus.android.superapps.tasks

import android.app.Activity
import android.content.ComponentName
import android.os.Looper
import com.genexus.android.TestHost
import com.genexus.android.TestHost.await
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.base.services.UrlBuilder
import com.genexus.android.core.externalapi.ExternalApiFactory
import com.genexus.android.core.externalapi.ExternalApiResult
import com.genexus.android.core.superapps.LoadingOptions
import com.genexus.android.core.superapps.LoadingSecurityOptions
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.PrototypingApplication
import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.miniapps.nativ3.NativeMiniAppStartupActivity
import com.genexus.android.miniapps.web.WebMiniAppActivity
import com.genexus.android.superapps.configuration.MiniAppInvalidator
import com.genexus.android.superapps.exception.UncaughtMiniAppExceptionHandler
import com.genexus.android.superapps.sandbox.SuperAppsPrototypingHelper
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedLooper

@RunWith(RobolectricTestRunner::class)
class LoadTest {
    private val native = NativeMiniAppStartupActivity::class.java
    private fun load(app: MiniApp) = Services.SuperApps.load(app, null).await()
    private fun started() = shadowOf(getApplication()).nextStartedActivity
    private fun cached() = Services.SuperApps.cachedMiniApps.map { it.id }.sorted()
    /**
     * Saves the name so that the app is cached, then writes lastUsed directly. 86400000 ms is one
     * day, so days = 2 gives a time 172800000 ms ago.
     */
    private fun cache(id: String, days: Long) = MiniApp(id, 1).apply {
        preferences.saveName()
        TestHost.context.getSharedPreferences("MiniApp.$id", 0).edit().putLong("lastUsed", System.currentTimeMillis() - days * 86400000).commit()
    }

    @Test
    fun nativeLoadAndStartup() {
        // With maxCount 1, the two earlier cached apps a and b test eviction.
        TestHost.start(JSONObject().put("maxCount", 1))
        cache("a", 1); cache("b", 2)
        val app = MiniApp.fromJSON(TestHost.miniApp("one"))
        fun prefs(n: String) = Services.Preferences.getAppPreferences(app, n)
        // Stores values under the old per-app key. Startup is expected to move them to
        // "ClientStorageApi" and empty the old one.
        prefs("one appClientStorageApi").run { setBoolean("b", true); setInt("i", 1); setLong("l", 2); setString("s", "x") }

        assertTrue(load(app).isSuccessful)
        // The properties file must exist before startup so that mainProperties can be read.
        app.files["one.properties"].writeText("{}")
        buildActivity(native, started().also { assertEquals(native.name, it.component?.className) }).setup()
        // startup, then its migration thread
        repeat(2) { Thread.getAllStackTraces().keys.filter { it.name.matches(Regex("Startup|Thread-.*")) }.forEach { it.join(9000) } }

        // Startup installs the mini app exception handler as the default.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is UncaughtMiniAppExceptionHandler)
        assertTrue(app.files["one_versioning_android"].exists() && app.mainProperties != null && app.preferences.lastUsed > 0)
        // Expects the older app b to be evicted while a and the loaded app stay.
        assertEquals(listOf("a", "one"), cached())
        assertEquals(mapOf("b" to true, "i" to 1, "l" to 2L, "s" to "x"), prefs("ClientStorageApi").all())
        assertEquals(0, prefs("one appClientStorageApi").all().size)
    }

    @Test
    fun provisioningLoad() {
        // The scopes check answers with a message "no" and no permission. The token check answers
        // with token t1.
        TestHost.start(JSONObject().put("checkScopes", true).put("scopesCheckUrl", TestHost.serve("/auth/scopes", "{\"message\":\"no\"}"))
            .put("tokenCheckUrl", TestHost.serve("/auth/token", "{\"access_token\":\"t1\"}")))
        // The super app's own token is expected as the Authorization header of the scopes request.
        Services.Application.main.securityManager.setAccessToken("Bearer", "sa")
        val api = ExternalApiFactory.createInstance("GeneXusSuperApps.Provisioning", buildActivity(Activity::class.java).setup().get())!!
        val app = MiniApp.fromJSON(TestHost.miniApp("sec").put("secure", true).put("type", "web"))
        fun ExternalApiResult.summary() = "$isSuccess $isWait $messages"
        suspend fun exec(miniApp: MiniApp = app) = api.execute("Load", listOf(miniApp)).summary()
        fun load() = runBlocking { exec() }
        // Resumes the pending Load as if the activity with request code 76625 had returned the
        // given code.
        fun resume(code: Int) = api.afterActivityResult(76625, code, null, "Load").summary()

        // Scopes are not allowed yet, so the first load waits for the user.
        assertEquals("true true null", load())
        TestHost.folder.resolve("sec").deleteRecursively() // no download from here
        // Cancelling fails with no message; RESULT_OK fails with the "no" message from the scopes
        // response.
        assertEquals("false false null", resume(Activity.RESULT_CANCELED))
        assertEquals("false false no", resume(Activity.RESULT_OK))
        // Once the scopes check allows, the load succeeds and starts the web activity.
        TestHost.serve("/auth/scopes", "{\"allowed\":true}")
        assertEquals("true false null", load())
        assertEquals("Bearer sa", TestHost.server.lastHeaders.getFirst("Authorization"))
        assertEquals(WebMiniAppActivity::class.java.name, started().component?.className)
        // An empty access token fails the load with the server's message.
        TestHost.serve("/auth/token", "{\"access_token\":\"\",\"message\":\"denied\"}")
        assertEquals("false false denied", load())

        // Metadata version 2 is expected to show a dialog on the main looper. Unconfined runs the
        // load on this thread until it suspends.
        val result = GlobalScope.async(Dispatchers.Unconfined) { exec(MiniApp.fromJSON(TestHost.miniApp("v2", metadataVersion = 2))) }
        val looper = shadowOf(Looper.getMainLooper()) as ShadowPausedLooper
        // poll waits up to nine seconds for posted work, and idle runs it so that the dialog
        // exists before clicking.
        looper.poll(9000)
        looper.idle()
        // -1 is the positive button. After it is clicked, the load ends as a failure without a
        // message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick()
        looper.idle()
        assertEquals("false false null", runBlocking { result.await() })
    }

    @Test
    fun prototypingLoad() {
        TestHost.start()
        // A bound reference that reads fields of the same test mini app JSON.
        val json = TestHost.miniApp("proto")::getString
        TestHost.serve("/proto/version", "{\"version\":3}")
        val app = PrototypingApplication("proto", 1).apply {
            appEntry = id; apiUri = json("servicesUrl"); UriMaker = UrlBuilder(apiUri); metadataRemoteUrl = json("metadataUrl"); signature = json("signature")
        }
        assertTrue((Services.SuperApps.prototyping as SuperAppsPrototypingHelper).load(app).await().isSuccessful)
        // The remote version 3 replaces version 1, so the archive is saved as metadata_3.zip.
        assertTrue(app.files["metadata_3.zip"].exists())
    }

    @Test
    fun loadFailures() {
        TestHost.start()
        val app = MiniApp.fromJSON(TestHost.miniApp("sec2").put("secure", true))
        // A secure mini app without a tokenCheckUrl fails with AUTHORIZATION_CONFIG.
        assertEquals(LoadError.AUTHORIZATION_CONFIG, load(app).error)

        // With checkScopes set but no scopes URL, the load throws on another thread. A temporary
        // default handler captures the exception and is restored afterwards.
        val thrown = ArrayBlockingQueue<Throwable>(1)
        val old = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown.add(e) }
        Services.SuperApps.load(app, LoadingOptions(security = LoadingSecurityOptions(checkScopes = true)))
        val e = thrown.poll(9, TimeUnit.SECONDS)
        Thread.setDefaultUncaughtExceptionHandler(old)
        assertTrue(e is IllegalArgumentException)

        app.secure = false
        // Removing the startup activity and turning activity checks on makes the start throw,
        // which is reported as RUNTIME.
        shadowOf(TestHost.context.packageManager).removeActivity(ComponentName(TestHost.context, native))
        shadowOf(getApplication()).checkActivities(true)
        assertEquals(LoadError.RUNTIME, load(app).error)
        val other = MiniApp("other", 1).also { Services.Application.lifecycle.notifyMiniApplicationStarted(it) }
        // Expects a start notification for an app not loaded through the service to leave its
        // lastUsed at 0.
        assertEquals(0L, other.preferences.lastUsed)
    }

    @Test
    fun invalidatorLimits() {
        TestHost.start()
        val app = cache("cur", 30)
        cache("a", 1); cache("b", 5); cache("c", 10)
        // Runs the invalidator for the current app cur and returns the remaining cached ids.
        fun run(count: Int, days: Int) = MiniAppInvalidator(app).run(count, days).let { cached() }

        // A count and an age of zero remove nothing.
        assertEquals(listOf("a", "b", "c", "cur"), run(0, 0))
        // A seven-day limit removes c at ten days but keeps cur at thirty, because cur is the
        // current app.
        assertEquals(listOf("a", "b", "cur"), run(0, 7))
        // A count of one keeps the most recent app a, along with cur.
        assertEquals(listOf("a", "cur"), run(1, 0))
    }
}
