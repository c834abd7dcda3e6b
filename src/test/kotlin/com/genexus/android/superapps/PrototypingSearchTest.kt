/*
 * Robolectric tests for the prototyping helper: searching for mini apps by services URL, by token
 * and through the MiniApps external API, reporting search errors, and loading whatever a camera
 * scan names. apps serves a prototyper listing at root/apps and returns the root URL. Each entry
 * in the listing is named by its index and may carry an Android version code. scan puts a code in
 * front of the camera scanner and then runs the sandbox or the prototyping loader. started reports
 * which activity and which mini app that produced.
 */
package com.genexus.android.superapps

import android.Manifest.permission.CAMERA
import android.app.Activity
import com.genexus.android.TestHost
import com.genexus.android.TestHost.await
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.externalapi.ExternalApiFactory
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.MiniAppCollection
import com.genexus.android.core.superapps.errors.SearchError.*
import com.genexus.android.miniapps.nativ3.NativeMiniAppStartupActivity
import com.genexus.android.scanner.CameraScanner
import com.genexus.android.superapps.sandbox.SuperAppsPrototypingHelper
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrototypingSearchTest {
    /**
     * The cast is needed because the search and loader methods belong to
     * SuperAppsPrototypingHelper.
     */
    private val helper get() = Services.SuperApps.prototyping as SuperAppsPrototypingHelper
    private fun find(url: String) = helper.searchByServicesUrl(url).await()
    /**
     * For example, apps("/p", "1.2.3", "beta") serves entries "0" and "1" with those version codes
     * and returns the server URL ending in /p. A null code puts a null properties value into the
     * entry.
     */
    private fun apps(root: String, vararg codes: String?) = TestHost.serve("$root/apps", JSONArray().put(JSONObject().put("apps", JSONArray(codes.mapIndexed { i, c ->
        JSONObject().put("n", "$i").put("properties", c?.let { JSONObject().put("idAPPAndroidVersionCode", it) }) }))).toString()).removeSuffix("/apps")

    @Test
    fun apiAndTokenSearchFindMiniApps() {
        TestHost.start()
        val url = TestHost.serve("/s/tok", """[{"id":"a"},{"id":"b"}]""")
        val api = ExternalApiFactory.createInstance("GeneXusSuperApps.MiniApps", Activity())!!
        assertEquals(listOf("a", "b"), (runBlocking { api.execute("Search", listOf(url)) }.value as MiniAppCollection).map { it.id })
        assertEquals(listOf("a", "b"), helper.searchByToken(url, "tok").await().result.map { it.id })
    }

    @Test
    fun prototyperSearchReadsAppsAndVersions() {
        TestHost.start()
        val url = apps("/p", "1.2.3", "beta")
        val found = find(url).result
        // With no /version endpoint, "1.2.3" is expected to read as 123 and "beta" as 1.
        assertEquals(listOf(123, 1), found.map { it.version })
        // The metadata URL is the root followed by /metadata/<entry name>.zip.
        assertEquals("$url/metadata/0.zip", found[0].metadataRemoteUrl)
        TestHost.serve("/p/version", """{"version":7}""")
        // Once root/version answers, its version overrides every entry's own code.
        assertEquals(listOf(7, 7), find(url).result.map { it.version })
    }

    @Test
    fun searchErrors() {
        TestHost.start()
        // A file URL and a relative path fail as invalid requests. A missing page and malformed
        // JSON fail as invalid responses.
        assertEquals(listOf(INVALID_REQUEST, INVALID_REQUEST, INVALID_RESPONSE, INVALID_RESPONSE),
            listOf("file:///x", "x/t", TestHost.server.url("/no"), TestHost.serve("/bad", "{")).map { Services.SuperApps.search(it).await().error })
        // The token t2 does not match the URL's last segment t1, so the call throws before any
        // request.
        assertThrows(IllegalArgumentException::class.java) { helper.searchByToken(TestHost.server.url("/t1"), "t2") }
        assertEquals(INVALID_RESPONSE, find(TestHost.serve("/e/apps", "[{}]").removeSuffix("/apps")).error)
        // Entries whose properties are null are skipped. Codes 2, null and 3 therefore leave
        // entries "0" and "2".
        assertEquals(listOf("0", "2"), find(apps("/q", "2", null, "3")).result.map { it.appEntry })
    }

    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * Returns the loader's nullable task. A null task means the scan named nothing loadable.
     */
    private fun scan(code: String, sandbox: Boolean = true) = runBlocking {
        CameraScanner.putInFront(code)
        if (sandbox) helper.loadSandbox() else helper.loadPrototyping()
    }
    /**
     * Pairs the class of the next started activity with the id of the current mini app. Both are
     * null when nothing started.
     */
    private fun started() = app.nextStartedActivity?.component?.className to Services.Application.miniApp?.id

    @Test
    fun loadersLoadWhatTheScanNames() {
        TestHost.start(JSONObject().put("checkSignature", false))
        app.grantPermissions(CAMERA)
        assertTrue(helper.isEnabled())
        // The sandbox URL returns a list with one mini app, which the loader downloads and starts.
        assertTrue(scan(TestHost.serve("/sb/t", "[${TestHost.miniApp("s")}]"))!!.await().result)
        assertEquals(NativeMiniAppStartupActivity::class.java.name to "s", started())
        // The prototyping loader needs a metadata archive with a versioning entry.
        TestHost.serve("/pt/metadata/0.zip", TestHost.zip("0_versioning" to """{"version":1}"""))
        assertTrue(scan(apps("/pt", "1"), false)!!.await().result)
        assertEquals(NativeMiniAppStartupActivity::class.java.name to "0", started())
    }

    @Test
    fun cachedMiniAppsBecomePrototypingApps() {
        TestHost.start()
        val item = TestHost.miniApp("c", "Main", 2)
        Services.SuperApps.load(MiniApp.fromJSON(item), null).await()
        // A mini app loaded through the service appears as a prototyping app that keeps its id,
        // version, entry and metadata URL.
        val p = helper.getCachedPrototypingApps().single()
        assertEquals(listOf("c", 2, "Main", item["metadataUrl"]), listOf(p.id, p.version, p.appEntry, p.metadataRemoteUrl))
    }

    @Test
    fun noPermissionThrowsAndNoMiniAppLoadsNothing() {
        TestHost.start()
        // Without the CAMERA permission, both loaders throw SecurityException.
        assertThrows(SecurityException::class.java) { scan("") }
        assertThrows(SecurityException::class.java) { scan("", false) }
        app.grantPermissions(CAMERA)
        // An empty sandbox list and a missing prototyper listing each yield a null task, and
        // nothing starts.
        assertNull(scan(TestHost.serve("/sb/none", "[]")))
        assertNull(scan(TestHost.server.url("/none"), false))
        assertEquals(null to null, started())
    }
}
