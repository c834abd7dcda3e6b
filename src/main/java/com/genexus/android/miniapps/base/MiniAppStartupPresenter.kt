package com.genexus.android.miniapps.base

import android.app.Activity
import android.content.Intent
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.init.IStartupLoader
import com.genexus.android.core.init.RegularStartupContract
import com.genexus.android.core.init.RegularStartupPresenter
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.miniapps.nativ3.MiniApplicationLoader
import com.genexus.android.superapps.exception.UncaughtMiniAppExceptionHandler

/** A presenter that provides the loader of a mini app's startup. */
interface IMiniAppStartupHandler {
    fun getLoader(application: GenexusApplication): IStartupLoader
}

/**
 * Starts a mini app: installs its uncaught exception handler, with the catch flag of the intent, then
 * loads it with MiniApplicationLoader.
 */
open class MiniAppStartupPresenter(
    private val miniApp: MiniApp,
    private val activity: Activity,
    view: RegularStartupContract.View,
    handleDeepLink: Boolean
) : RegularStartupPresenter(miniApp, view, handleDeepLink), IMiniAppStartupHandler {

    override fun onCreate(intent: Intent) {
        val catchExceptions = intent.getBooleanExtra(MiniAppIntentFactory.EXTRA_CATCH_UNHANDLED_EXCEPTIONS, true)
        Thread.setDefaultUncaughtExceptionHandler(
            UncaughtMiniAppExceptionHandler(Thread.getDefaultUncaughtExceptionHandler(), activity, catchExceptions, miniApp)
        )
        super.onCreate(intent)
    }

    override fun getLoader(application: GenexusApplication): IStartupLoader =
        MiniApplicationLoader(application.asMiniApp(), getLoadSteps())
}
