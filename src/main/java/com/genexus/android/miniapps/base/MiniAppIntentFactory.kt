/*
 * Builds the intent that starts a mini app's first screen, with the mini app's type choosing the
 * screen. The catch and mocking flags travel as extras that the started screen reads back under
 * these keys.
 */
package com.genexus.android.miniapps.base

import android.content.Context
import android.content.Intent
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.miniapps.nativ3.NativeMiniAppStartupActivity
import com.genexus.android.miniapps.web.WebMiniAppActivity

/**
 * Makes the intent that opens a mini app: the native startup screen or the web mini app screen.
 */
object MiniAppIntentFactory {
    const val EXTRA_ALLOW_API_MOCKING = "allowApiMocking"
    const val EXTRA_CATCH_UNHANDLED_EXCEPTIONS = "catchUnhandledExceptions"

    fun getLoadIntent(context: Context, miniApp: MiniApp, catchUnhandledExceptions: Boolean, allowApiMocking: Boolean): Intent {
        // Only the Native type gets the startup screen, and every other type, web included, opens
        // the web screen.
        val activity = if (miniApp.type == MiniApp.Type.Native) NativeMiniAppStartupActivity::class.java else WebMiniAppActivity::class.java
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
        // activity, such as the application context.
        return Intent(context, activity)
            .putExtra(EXTRA_ALLOW_API_MOCKING, allowApiMocking)
            .putExtra(EXTRA_CATCH_UNHANDLED_EXCEPTIONS, catchUnhandledExceptions)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
