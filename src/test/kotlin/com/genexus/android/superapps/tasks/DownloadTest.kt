/*
 * Robolectric tests for DownloadTask: a successful download, each reported failure, and a
 * prototyping download. download builds a MiniApp from JSON, completes its loading options from
 * the super-app settings, then runs and awaits the task. files lists the mini app's folder under
 * miniapps. That listing shows which archives a download kept.
 */
package com.genexus.android.superapps.tasks

import com.genexus.android.TestHost
import com.genexus.android.TestHost.await
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.base.services.UrlBuilder
import com.genexus.android.core.superapps.LoadingOptions
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.PrototypingApplication
import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.superapps.sandbox.SuperAppsPrototypingHelper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private fun download(item: JSONObject) = MiniApp.fromJSON(item).let {
        // complement fills the options left unset from the settings and the mini app, with no
        // caller-given options.
        DownloadTask.Builder(TestHost.context).withOptions(LoadingOptions.complement(Services.SuperApps.settings, null, it)).build().download(it).await()
    }

    private fun files(id: String) = File(TestHost.context.filesDir, "miniapps/$id").list()!!.sorted()

    @Test
    fun downloadVerifiesAndSavesThenReusesTheLocalArchive() {
        TestHost.start()
        val item = TestHost.miniApp("dl")
        assertEquals(true, download(item).result)
        // The mini app is cached with its entry and downloaded version 1.
        assertEquals(listOf("dl" to 1), MiniApp.getCached().map { it.appEntry to it.preferences.downloadedVersion })
        // The archive is stored as metadata_<version>.zip.
        assertEquals(listOf("metadata_1.zip"), files("dl"))

        // Deleting the server's copy makes the second download succeed only if it reuses the local
        // archive.
        File(TestHost.folder, "dl/metadata/dl.zip").delete()
        assertEquals(true, download(item).result)
    }

    @Test
    fun downloadReportsEachFailure() {
        // Web mini apps are not allowed here, and dynamic dependencies are checked, so the "web"
        // and "deps" items fail.
        TestHost.start(JSONObject().put("allowWebMiniApps", "false").put("checkDynamicDependencies", "true"))
        // Replacing the served archive with other bytes makes the signature check fail.
        val tampered = TestHost.miniApp("sig").apply { TestHost.serve("/sig/metadata/sig.zip", "other") }
        mapOf(
            TestHost.miniApp("none").put("metadataUrl", TestHost.server.url("/missing.zip")) to LoadError.DOWNLOAD,
            tampered to LoadError.SIGNATURE,
            TestHost.miniApp("zero", version = 0) to LoadError.INFORMATION,
            TestHost.miniApp("web").put("type", "web") to LoadError.INFORMATION,
            TestHost.miniApp("scheme", metadataVersion = 2) to LoadError.METADATA_SCHEME,
            TestHost.miniApp("deps").put("dependencies", JSONArray().put("maps")) to LoadError.DYNAMIC_DEPENDENCIES
        ).forEach { (item, error) -> assertEquals(item.getString("id"), error, download(item).error) }
        // Failed signature and scheme checks leave no files behind.
        assertEquals(emptyList<String>(), files("sig") + files("scheme"))
    }

    @Test
    fun prototypingDownloadFetchesTheLatestRemoteVersion() {
        TestHost.start()
        val archive = TestHost.zip("proto_versioning" to """{"version":1}""")
        // The remote version 3 is newer than the app's 1, so the download fetches it and saves it
        // as metadata_3.zip.
        TestHost.serve("/proto/version", """{"version":3}""")
        val app = PrototypingApplication("proto", 1).apply {
            appEntry = "Proto"; apiUri = TestHost.server.url("/proto"); UriMaker = UrlBuilder(apiUri)
            metadataRemoteUrl = TestHost.serve("/proto/metadata/Proto.zip", archive); signature = TestHost.sign(archive)
        }
        val task = (Services.SuperApps.prototyping as SuperAppsPrototypingHelper).download(app).await()
        assertEquals(true, task.result)
        assertEquals(listOf("metadata_3.zip"), files("proto"))
    }
}
