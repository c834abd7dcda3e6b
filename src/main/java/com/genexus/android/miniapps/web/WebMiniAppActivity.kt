package com.genexus.android.miniapps.web

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.genexus.android.core.base.services.Services
import com.genexus.android.superapps.exception.MiniAppStartupException

/**
 * Shows the loaded web mini app, from its entry URL, in WebMiniAppBrowser, and tells the lifecycle that
 * it started. Closing it exits the mini app.
 */
class WebMiniAppActivity : ComponentActivity() {
    private val miniApp = Services.Application.getMiniApp() ?: throw MiniAppStartupException("There is no Mini App loaded")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Services.Application.lifecycle.notifyMiniApplicationStarted(miniApp)
        setContent {
            WebMiniAppBrowser(
                miniApp = miniApp,
                entryPoint = miniApp.appEntry,
                onWebViewReady = {},
                onPageStarted = { Services.Log.debug(TAG, "Loading '$it'") },
                onCloseClicked = { Services.SuperApps.exit(this) }
            )
        }
    }

    companion object {
        private const val TAG = "WebMiniApp"
    }
}
