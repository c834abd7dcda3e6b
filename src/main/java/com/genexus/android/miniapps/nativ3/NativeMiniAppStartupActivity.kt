/*
 * Startup screen for a native mini app. It hands intents to a NativeMiniAppStartupPresenter, gives
 * that same presenter to the base startup activity, and leaves the super app when the screen
 * closes.
 */
package com.genexus.android.miniapps.nativ3

import android.content.Intent
import android.os.Bundle
import com.genexus.android.core.activities.StartupActivity
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.init.StartupContract
import com.genexus.android.superapps.exception.MiniAppStartupException

class NativeMiniAppStartupActivity : StartupActivity() {
    /**
     * Resolved when the activity is constructed; if no mini app is loaded, construction fails with
     * MiniAppStartupException.
     */
    private val miniApp = Services.Application.getMiniApp() ?: throw MiniAppStartupException("There is no Mini App loaded")
    private val startupPresenter = NativeMiniAppStartupPresenter(miniApp, this, this, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before the base onCreate, so the presenter has already read the intent when base
        // startup runs.
        startupPresenter.onCreate(intent)
        super.onCreate(savedInstanceState)
    }

    override fun getPresenter(genexusApplication: GenexusApplication, handleDeepLink: Boolean): StartupContract.Presenter {
        return startupPresenter
    }

    override fun onNewIntent(intent: Intent?) {
        startupPresenter.onNewIntent(intent)
        super.onNewIntent(intent)
    }

    override fun closeStartupScreen() {
        Services.SuperApps.exit(this)
    }
}
