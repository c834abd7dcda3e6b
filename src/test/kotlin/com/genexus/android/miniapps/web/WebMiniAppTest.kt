/*
 * Robolectric tests that a web mini app, once loaded through the super-app service, starts
 * WebMiniAppActivity and shows its entry page in a WebView. The open helper serves a page, starts
 * the test host with the given properties, loads a mini app built from JSON with type "web", and
 * builds the activity from the intent that loading started. Each test then searches the decor view
 * tree for the WebView, or for the Compose semantics root, to check the URL, headers, settings and
 * close action.
 */
package com.genexus.android.miniapps.web

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import com.genexus.android.TestHost
import com.genexus.android.TestHost.await
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniApp
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebMiniAppTest {
    /**
     * Depth-first search. It returns the receiver when it is an instance of c; otherwise it
     * recurses through a ViewGroup's children in order and returns the first match. A view that is
     * not a group and does not match yields null.
     */
    private fun <T> View.find(c: Class<T>): T? = if (c.isInstance(this)) c.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(c) } }

    /**
     * secure decides whether loading fetches a token from the tokenCheckUrl in properties and
     * passes it to the page as a header.
     */
    private fun open(properties: JSONObject, secure: Boolean): WebMiniAppActivity {
        val page = TestHost.serve("/web/index.html", "<html/>")
        TestHost.start(properties)
        val miniApp = MiniApp.fromJSON(TestHost.miniApp("web").put("type", "web").put("entry", page).put("secure", secure))
        Services.SuperApps.load(miniApp, null).await()
        // Loading records the activity it starts on the shadow application instead of launching
        // it, so the test takes that intent and checks that it targets WebMiniAppActivity before
        // building the activity itself.
        val intent = shadowOf(TestHost.context as android.app.Application).nextStartedActivity
        assertEquals(WebMiniAppActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(WebMiniAppActivity::class.java, intent).setup().get()
    }

    @Test
    fun loadingAWebMiniAppShowsItsEntryInTheBrowser() {
        val activity = open(JSONObject(), false)
        val web = activity.window.decorView.find(WebView::class.java)!!
        assertEquals(TestHost.server.url("/web/index.html"), shadowOf(web).lastLoadedUrl)
        // With secure false, the page is loaded with an empty header map.
        assertEquals(emptyMap<String, String>(), shadowOf(web).lastAdditionalHttpHeaders)
        assertTrue(web.settings.domStorageEnabled)
        // Starting the mini app makes it current and stamps its lastUsed preference with a
        // positive time.
        assertTrue(Services.Application.getMiniApp()!!.preferences.lastUsed > 0)
        // Reads the merged semantics tree of the Compose content so that the header text and the
        // close button can be found without view ids.
        val nodes = activity.window.decorView.find(ViewRootForTest::class.java)!!.semanticsOwner.getAllSemanticsNodes(true)
        assertTrue(nodes.any { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == "web app" } })
        // Exactly one clickable node is expected. Invoking its action must finish the activity and
        // clear the current mini app.
        nodes.single { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        assertTrue(activity.isFinishing)
        assertNull(Services.Application.getMiniApp())
    }

    @Test
    fun aSecureMiniAppSendsItsTokenToTheWebView() {
        // The token endpoint returns Bearer t1, and the header is expected as token_type, a space,
        // then access_token.
        val token = TestHost.serve("/token", """{"access_token":"t1","token_type":"Bearer"}""")
        val web = open(JSONObject().put("tokenCheckUrl", token), true).window.decorView.find(WebView::class.java)!!
        assertEquals(mapOf("Authorization" to "Bearer t1"), shadowOf(web).lastAdditionalHttpHeaders)
    }
}
