/*
 * Startup presenter for native mini apps that forwards lifecycle and initialization callbacks to a
 * MiniAppStartupPresenter delegate, while the delegate's loader creation and load completion come
 * back to this class. onCreate reads the allowApiMocking intent flag. getLoader then takes the
 * delegate's load steps, adds an API mock step when the flag is set, and builds a
 * MiniApplicationLoader.
 */
package com.genexus.android.miniapps.nativ3

import android.app.Activity
import android.content.Intent
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.init.IStartupLoader
import com.genexus.android.core.init.RegularStartupContract
import com.genexus.android.core.init.RegularStartupPresenter
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.miniapps.base.IMiniAppStartupHandler
import com.genexus.android.miniapps.base.MiniAppStartupPresenter
import com.genexus.android.superapps.api.metadata.SuperAppApiMockLoadStep

open class NativeMiniAppStartupPresenter(miniApp: MiniApp,
                                         private val activity: Activity,
                                         view: RegularStartupContract.View,
                                         handleDeepLink: Boolean
) : RegularStartupPresenter(miniApp, view, handleDeepLink), IMiniAppStartupHandler {

    /**
     * Stays false until onCreate reads the intent, so a loader built earlier gets no mock step.
     */
    private var allowApiMocking = false

    // Delegate presenter; loading is routed back to this presenter
    private val startupPresenter = object : MiniAppStartupPresenter(miniApp, activity, view, handleDeepLink) {
        // Sends loader creation back to the outer getLoader, so loads the delegate starts still
        // get the mock step decision.
        override fun getLoader(application: GenexusApplication): IStartupLoader {
            return this@NativeMiniAppStartupPresenter.getLoader(application)
        }

        override fun finishApplicationLoad() {
            this@NativeMiniAppStartupPresenter.finishApplicationLoad()
        }
    }

    override fun onCreate(intent: Intent) {
        // Read before the delegate's onCreate so any load it starts sees the flag; a missing extra
        // counts as false.
        allowApiMocking = intent.getBooleanExtra("allowApiMocking", false)
        startupPresenter.onCreate(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        startupPresenter.onNewIntent(intent)
    }

    override fun onInitializationUpdateNeeded(appStoreUrl: String?) {
        startupPresenter.onInitializationUpdateNeeded(appStoreUrl)
    }

    override fun onInitializationInvalidUrl() {
        startupPresenter.onInitializationInvalidUrl()
    }

    override fun onApplicationLoadStarted() {
        startupPresenter.onApplicationLoadStarted()
    }

    override fun onApplicationLoadFinished() {
        startupPresenter.onApplicationLoadFinished()
    }

    override fun onInitializationSuccessfulWithWarning(infoMessage: String) {
        startupPresenter.onInitializationSuccessfulWithWarning(infoMessage)
    }

    override fun getLoader(application: GenexusApplication): IStartupLoader {
        // Copied to a new mutable list so appending the mock step leaves the delegate's list
        // unchanged.
        val steps = startupPresenter.getLoadSteps().toMutableList()
        if (allowApiMocking) {
            steps.add(SuperAppApiMockLoadStep(application.asMiniApp(), activity))
        }
        return MiniApplicationLoader(application.asMiniApp(), steps)
    }
}
