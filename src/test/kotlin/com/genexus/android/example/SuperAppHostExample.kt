/*
 * Runs an end-to-end example under Robolectric. It serves a search list with one native and one
 * web mini app, then sets up a host the way TestHost.start does. It calls the Search and Load
 * external APIs and reports the activity each load starts. For the native mini app it also creates
 * the startup screen and waits for the lifecycle's started event.
 */
package com.genexus.android.example

import android.app.Activity
import android.util.Base64
import com.genexus.android.TestHost
import com.genexus.android.core.application.LifecycleListeners
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.services.IApplication
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.externalapi.ExternalApiFactory
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.MiniAppCollection
import com.genexus.android.core.superapps.MiniAppStopReason
import com.genexus.android.miniapps.nativ3.NativeMiniAppStartupActivity
import com.genexus.android.superapps.SuperAppsModule
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An example host app: it starts the module, then searches and loads mini apps through the module's APIs. */
@RunWith(RobolectricTestRunner::class)
class SuperAppHostExample {
    /**
     * Makes no assertions and reports its progress with println.
     */
    @Test
    fun run() {
        // The provisioning server (127.0.0.1) lists a native mini app, signed with TestHost.keys, and a web one.
        val web = TestHost.miniApp("shop").put("type", "web").put("entry", "https://shop.example/")
        // Both items come from TestHost.miniApp, so the web item also carries a signed archive;
        // only its type and entry are changed.
        val searchUrl = TestHost.serve("/search", JSONArray().put(TestHost.miniApp("news")).put(web).toString())

        // The host: its context, its main application and its settings (superapp.api) with the public key.
        val application = RuntimeEnvironment.getApplication()
        // Repeats the setup of TestHost.start. The public key has to be written before
        // SuperAppsModule initializes.
        Services.Application = IApplication().apply {
            appContext = application
            main = GenexusApplication().apply { name = "SuperApp"; appEntry = "SuperApp" }
        }
        val properties = JSONObject().put("publicKey", Base64.encodeToString(TestHost.keys.public.encoded, Base64.NO_WRAP))
        File(application.filesDir, "metadata/superapp.api").apply { parentFile!!.mkdirs() }
            .writeText(JSONObject().put("properties", properties).toString())
        SuperAppsModule().initialize(application)
        // Tells the lifecycle that metadata loading finished before any API is called.
        Services.Application.lifecycle.notifyMetadataLoadFinished()

        // An activity that has been set up is needed because external APIs are created for an
        // activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // runBlocking waits for the suspending handlers, which resume only when the service's task
        // completes.
        fun call(api: String, method: String, parameter: Any) =
            runBlocking { ExternalApiFactory.createInstance(api, activity)!!.execute(method, listOf(parameter)) }

        // The cast holds because the Search handler succeeds with the task's MiniAppCollection as
        // its value.
        val found = call("GeneXusSuperApps.MiniApps", "Search", searchUrl).value as MiniAppCollection
        println("Search found: " + found.map { "${it.id} (${it.type}, version ${it.version})" })
        for (miniApp in found) {
            val result = call("GeneXusSuperApps.Provisioning", "Load", miniApp)
            println("Load ${miniApp.id}: " + if (result.isSuccess) "success" else "error: ${result.messages}")
            // A load that started no activity leaves nothing more to check for that mini app.
            val intent = shadowOf(application).nextStartedActivity ?: continue
            println("  started ${intent.component?.shortClassName}")
            // Only the native startup screen is created and followed through here.
            if (miniApp.type != MiniApp.Type.Native) continue
            // Its startup screen loads it on a background thread, then tells the lifecycle it started.
            val started = CountDownLatch(1)
            // Registered before the activity is created, so the started event cannot be missed.
            Services.Application.lifecycle.registerMiniApplicationLifecycleListener(object : LifecycleListeners.MiniApp {
                override fun onMiniAppStarted(app: MiniApp) = started.countDown()
                override fun onMiniAppCreated(app: MiniApp) {}
                override fun onMiniAppResumed(app: MiniApp) {}
                override fun onMiniAppPaused(app: MiniApp, superApp: GenexusApplication) {}
                override fun onMiniAppStopped(app: MiniApp, reason: MiniAppStopReason) {}
                override fun onMiniAppException(app: MiniApp, t: Throwable) {}
            })
            // The intent from the load carries the catch and mocking extras, which the startup
            // presenter reads when the activity is created.
            Robolectric.buildActivity(NativeMiniAppStartupActivity::class.java, intent).create()
            // Prints false when the started event has not arrived within 10 seconds.
            println("  startup done: ${started.await(10, TimeUnit.SECONDS)}, metadata version ${miniApp.definition.metadataVersion}")
        }
    }
}
