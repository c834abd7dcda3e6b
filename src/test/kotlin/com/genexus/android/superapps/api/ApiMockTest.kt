/*
 * Robolectric tests for loading a super-app API mock for a mini app. Each mini app has a
 * descriptor, <id>.superappmock, whose SuperAppAPIMock and SuperAppAPIExternalObject values have
 * the form number:name. host starts the test host, reports remote version 2 at /<id>/version, and
 * optionally serves the mock archive at /<id>/metadata/Mock.zip. mini writes the descriptor into
 * the mini app's files. loadMock runs SuperAppApiMockLoadStep on its own, without a full load.
 */
package com.genexus.android.superapps.api

import com.genexus.android.TestHost
import com.genexus.android.TestHost.await
import com.genexus.android.core.application.LifecycleListeners
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.LoadingOptions
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.miniapps.nativ3.NativeMiniAppStartupActivity
import com.genexus.android.superapps.api.metadata.SuperAppApiMockLoadStep
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApiMockTest {
    private val mock = """{"SuperAppAPIMock":"4:Mock","SuperAppAPIExternalObject":"6:EO"}"""
    /**
     * Builds the superapp.api zip entry. Passing an empty impl drops the implementation from the
     * only mapping, which makes the mock fail to extract.
     */
    private fun api(impl: String = ""","implementation":{"@name":"B"}""") =
        "superapp.api" to """{"api":{"mappings":[{"external":{"@name":"A"}$impl}]},"properties":{"id":"mock"}}"""

    private fun host(id: String, zip: ByteArray?) {
        TestHost.start()
        TestHost.serve("/$id/version", """{"version":2}""")
        zip?.let { TestHost.serve("/$id/metadata/Mock.zip", it) }
    }

    private fun mini(id: String, file: String = mock, zip: ByteArray? = null) = host(id, zip).let {
        MiniApp.fromJSON(TestHost.miniApp(id)).apply { TestHost.write(files["$id.superappmock"], file.toByteArray()) }
    }

    private fun MiniApp.loadMock() = apply { SuperAppApiMockLoadStep(this, TestHost.context).load() }

    @Test
    fun nativeMiniAppLoadedWithApiMockingGetsTheMock() {
        // The mock archive holds versioning 1 and an API whose properties set the id to "mock".
        // The mini app's own archive carries the descriptor and is signed.
        host("m", TestHost.zip("mock_versioning" to """{"version":1}""", api()))
        val zip = TestHost.zip("m_versioning_android" to """{"version":1}""", "m.superappmock" to mock)
        val app = MiniApp.fromJSON(TestHost.miniApp("m").put("metadataUrl", TestHost.serve("/m/metadata/m.zip", zip)).put("signature", TestHost.sign(zip)))
        val started = CountDownLatch(1)
        // The proxy listener counts down only on onMiniAppStarted and returns null for every
        // method.
        Services.Application.lifecycle.registerMiniApplicationLifecycleListener(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LifecycleListeners.MiniApp::class.java)) { _, m, _ ->
            if (m.name == "onMiniAppStarted") started.countDown(); null } as LifecycleListeners.MiniApp)

        // allowApiMocking makes the load read the descriptor. Building the startup activity then
        // runs startup, which includes the mock step.
        Services.SuperApps.load(app, LoadingOptions(allowApiMocking = true)).await()
        Robolectric.buildActivity(NativeMiniAppStartupActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).create()

        assertTrue(started.await(10, TimeUnit.SECONDS))
        val set = Services.SuperApps.api!!.mock as SuperAppsApiMock
        // Expects the names from the descriptor, metadata version 1 from the mock archive,
        // settings id "mock" from the API properties, and extracted version 2 from /m/version.
        assertEquals(listOf("EO", "Mock", 1, "mock", 2), listOf(set.externalObjectName, set.mainName, set.application.definition.metadataVersion, Services.SuperApps.settings.id, app.preferences.extractedMockVersion))
    }

    @Test
    fun rules() {
        // Two descriptors must be rejected with IllegalArgumentException; "5:M" must be accepted.
        for (f in listOf("3:M", "4:M\",\"SuperAppAPIExternalObject\":\"7:E"))
            assertThrows(IllegalArgumentException::class.java) { mini("t", """{"SuperAppAPIMock":"$f"}""").loadMock() }
        mini("t", """{"SuperAppAPIMock":"5:M"}""").loadMock()

        val same = mini("u", zip = TestHost.zip(api()))
        // The extracted version already equals the remote version 2, so loading extracts nothing.
        same.preferences.extractedMockVersion = 2
        assertFalse(same.loadMock().files["Mocksuperapp.api"].exists())

        // No archive is served, so the extracted version stays 0.
        val failed = mini("f").loadMock()
        // An archive cut to 50 bytes also leaves the extracted version at 0.
        TestHost.serve("/f/metadata/Mock.zip", TestHost.zip(api()).copyOf(50))
        assertEquals(listOf(0, 0), listOf(failed.preferences.extractedMockVersion, failed.loadMock().preferences.extractedMockVersion))

        // An API without an implementation leaves version 0 and no extracted file.
        val broken = mini("l", zip = TestHost.zip(api(""))).loadMock()
        assertEquals(0, broken.preferences.extractedMockVersion)
        assertFalse(broken.files["Mocksuperapp.api"].exists())
        // After a valid archive is served, the next load extracts it, so an earlier failure does
        // not block a retry.
        TestHost.serve("/l/metadata/Mock.zip", TestHost.zip(api()))
        assertTrue(broken.loadMock().files["Mocksuperapp.api"].exists())
    }
}
