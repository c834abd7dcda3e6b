/*
 * Robolectric tests for the super-app module lifecycle: reading settings and API metadata at
 * startup, exiting a mini app with a stop reason, handling uncaught exceptions, and clearing
 * logins on logout. start resets the test host and the analytics records, registers a listener
 * that records callback arguments, makes app the current mini app, and returns a bare activity.
 * fail makes app current again before each call, then hands one exception to a fresh
 * UncaughtMiniAppExceptionHandler. Repeated calls therefore each begin from a running mini app.
 */
package com.genexus.android.superapps

import android.app.Activity
import com.genexus.android.TestHost
import com.genexus.android.core.application.LifecycleListeners.MiniApp as Listener
import com.genexus.android.core.base.metadata.superapp.api.SuperAppApi
import com.genexus.android.core.base.services.Services.*
import com.genexus.android.core.common.IntentHelper
import com.genexus.android.core.common.security.ApplicationSessionEvent.LOGGED_OUT
import com.genexus.android.core.externalapi.ExternalApiFactory
import com.genexus.android.core.superapps.*
import com.genexus.android.core.superapps.MiniAppStopReason.*
import com.genexus.android.miniapps.MiniAppAPI
import com.genexus.android.miniapps.nativ3.NativeMiniAppStartupActivity
import com.genexus.android.superapps.exception.*
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ModuleLifecycleTest {
    private val app = MiniApp("m1", 3).apply { name = "One" }
    /**
     * Holds the second argument of every listener callback, in call order: stop reasons and
     * reported exceptions.
     */
    private val events = mutableListOf<Any>()
    private val passed = mutableListOf<Throwable>()
    /**
     * Passed to UncaughtMiniAppExceptionHandler as the previous handler. Anything the handler
     * forwards ends up in passed.
     */
    private val old = Thread.UncaughtExceptionHandler { _, e -> passed += e }
    private fun run() = Application.setMiniApp(app)
    private fun loaded() = Application.lifecycle.notifyMetadataLoadFinished()
    /**
     * Counts log lines under the DynamicFeatures tag. moduleStart, which sets
     * checkDynamicDependencies, expects one such line; apiLoadRules expects none.
     */
    private fun features() = ShadowLog.getLogsForTag("DynamicFeatures").size
    private fun activity() = Robolectric.buildActivity(Activity::class.java).get()
    /**
     * Reads the "object" extra of the next started activity, which shows which UI object an exit
     * opened. It gives null when nothing was started.
     */
    private fun opened() = Shadows.shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.getStringExtra("object")

    private fun start(props: String = "{}"): Activity {
        TestHost.start(JSONObject(props))
        Analytics.run { exceptions.clear(); crashlytics.keys.clear() }
        // records reasons and exceptions
        Application.lifecycle.registerMiniApplicationLifecycleListener(Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(Listener::class.java)) { _, _, p -> p?.getOrNull(1)?.let { events += it } } as Listener)
        run()
        return activity()
    }

    /**
     * By default the exception arrives on a new thread, with catching on and old as the previous
     * handler. Each test case overrides one of these values.
     */
    private fun Activity.fail(e: Throwable, t: Thread = Thread(), catch: Boolean = true, prev: Thread.UncaughtExceptionHandler? = old) =
        run().also { UncaughtMiniAppExceptionHandler(prev, this, catch, app).uncaughtException(t, e) }

    @Test
    fun moduleStart() {
        // %s is the mapping name, and %<s reuses the same argument. For example, "A" gives
        // external A with implementation AI.
        val m = """{"external":{"@name":"%s"},"implementation":{"@name":"%<sI"}}"""
        TestHost.start(JSONObject("""{"id":"sa","version":2,"catchUnhandledExceptions":false,"checkDynamicDependencies":true,
            "notAuthorizedObject":"NoAuth","requestScopesObject":"Scopes","maxCount":3}"""),
            JSONObject("""{"api":{"mappings":[${m.format("A")},${m.format("B")}]},"variables":[{"@name":"V"}],
            "events":[{"@name":"E","@mode":"m","action":[{"@name":"a1"},{"@name":"a2"}]}]}"""))
        val first = SuperApps.settings
        // Checks the three external API names that the factory resolves, the settings id "sa" read
        // from properties, and one DynamicFeatures log line.
        assertEquals(listOf(ProvisioningAPI::class, MiniAppsAPI::class, MiniAppAPI::class, "sa", 1),
            listOf("GeneXusSuperApps.Provisioning", "GeneXusSuperApps.MiniApps", "GeneXusMiniApps.MiniApp").map { ExternalApiFactory.createInstance(it, activity())!!::class } + first.id + features())
        // Loading metadata builds the API definition from the mappings, variables and events
        // passed to TestHost.start.
        loaded()
        val api = SuperApps.api!!.definition!!
        val e = api.events.single()
        // Expects each method as "definition implementation". The event's action is expected to
        // carry the event name E and to chain exactly one next action, a2.
        assertEquals(listOf("A AI", "B BI", "E", "m", "E", "a2", "V"), api.methods.map { "${it.definition.name} ${it.implementation.name}" } +
            listOf(e.name, e.mode, e.action.name, e.action.nextActions.single().name, api.variables.single().name))
        // After metadata loads, SuperApps.settings is a new object (first !== this), and every
        // value comes from the start properties.
        assertEquals(listOf(false, "sa", 2, false, true, "NoAuth", "Scopes", 3), SuperApps.settings.run { listOf(first === this, id, version,
            catchUnhandledExceptions, checkDynamicDependencies, miniAppNotAuthorizedUIObject, miniAppRequestScopesUIObject, loadingOptions.maxCount) })
    }

    @Test
    fun apiLoadRules() {
        // The only mapping has no external name, so the later metadata load throws
        // IllegalArgumentException.
        val file = TestHost.start(api = JSONObject("""{"api":{"mappings":[{"implementation":{"@name":"I"}}]}}""")).filesDir.resolve("metadata/superapp.api")
        assertEquals(0, features())
        assertThrows(IllegalArgumentException::class.java) { loaded() }
        val settings = SuperApps.settings
        // Installs an API object by hand so that the next two loads can be checked for replacing
        // it.
        val api = SuperAppApi(null).also { SuperApps.api = it }
        // Deleting the file, and then writing empty mappings, make two loads. Neither may replace
        // settings or api.
        file.delete()
        loaded()
        file.writeText("""{"api":{"mappings":[]}}""")
        loaded()
        assertTrue(settings === SuperApps.settings && api === SuperApps.api)
    }

    @Test
    fun exitWithReason() {
        val a = start()
        // Exit through the MiniApp external API stops the running app with reason USER.
        runBlocking { ExternalApiFactory.createInstance("GeneXusMiniApps.MiniApp", a)!!.execute("Exit", listOf()) }
        run()
        // Closing the startup screen of a running app stops it with USER as well. Both activities
        // finish and nothing new is opened.
        val s = Robolectric.buildActivity(NativeMiniAppStartupActivity::class.java).get().apply { closeStartupScreen() }
        assertTrue(a.isFinishing && s.isFinishing && Application.miniApp == null && opened() == null)
        // Runs the app again, exits with AUTHORIZATION_TOKEN and returns the object extra of
        // whatever was started.
        val stop = { run(); SuperApps.exit(a, AUTHORIZATION_TOKEN); opened() }
        // Without notAuthorizedObject in settings, nothing opens and a warning is logged under the
        // SuperApps tag.
        assertTrue(stop() == null && ShadowLog.getLogsForTag("SuperApps").any { it.type == android.util.Log.WARN })
        start("""{"notAuthorizedObject":"NoAuth"}""")
        assertEquals("NoAuth", stop())
        // Expects two USER stops, then two AUTHORIZATION_TOKEN stops, and the name "One" absent
        // from IntentHelper.instances.
        assertEquals(listOf(USER, USER, AUTHORIZATION_TOKEN, AUTHORIZATION_TOKEN, false), events + ("One" in IntentHelper.instances))
    }

    @Test
    fun uncaughtException() {
        val a = start()
        val boom = RuntimeException()
        // The exception is thrown on a real thread whose handler catches it. join waits up to five
        // seconds for the handler to run.
        Thread { throw boom }.apply { uncaughtExceptionHandler = UncaughtMiniAppExceptionHandler(old, a, true, app); start(); join(5000) }
        // Expects the exception callback, then the EXCEPTION stop reason, with analytics recording
        // one exception whose cause is boom.
        assertEquals(listOf(boom, EXCEPTION, boom), events + Analytics.exceptions.single().cause!!)
        // With catching on, the exception is not forwarded to the previous handler. The activity
        // finishes and no mini app stays current.
        assertTrue(passed.isEmpty() && a.isFinishing && Application.miniApp == null)
        assertEquals(mapOf("MiniAppName" to "One", "MiniAppId" to "m1", "MiniAppVersion" to 3), Analytics.crashlytics.keys)
    }

    @Test
    fun handlerBranchesAndLoggingOff() {
        // Settings turn catchUnhandledExceptions off, which is why analytics stays empty at the
        // end.
        val a = start("""{"catchUnhandledExceptions":false}""")
        val e = RuntimeException()
        val s = MiniAppStartupException("s")
        // Four branches: the current thread, catch off, a MiniAppStartupException, and no previous
        // handler. Three of the four forward their exception to old.
        a.fail(e, Thread.currentThread())
        a.fail(e, catch = false)
        a.fail(s)
        a.fail(e, prev = null)
        assertEquals(listOf(e, e, s), passed)
        // Every call records the EXCEPTION stop reason. The startup exception is the only one that
        // records no exception callback.
        assertEquals(listOf(e, EXCEPTION, e, EXCEPTION, EXCEPTION, e, EXCEPTION), events)
        assertTrue(Analytics.exceptions.isEmpty())
    }

    @Test
    fun logoutClearsLogins() {
        start()
        // Caches two mini apps by saving their names, and gives each an access token.
        listOf("a", "b").forEach { MiniApp(it, 1).apply { name = it; preferences.saveName(); securityManager.setAccessToken("T", "t") } }
        val tokens = { SuperApps.cachedMiniApps.map { it.securityManager.accessToken } }
        assertEquals(listOf("t", "t"), tokens())
        // A LOGGED_OUT session event must clear the access token of every cached mini app.
        Application.lifecycle.notifyApplicationSessionUpdated(LOGGED_OUT)
        assertEquals(listOf(null, null), tokens())
    }
}
