package com.genexus.android.superapps.exception

import android.app.Activity
import android.os.Looper
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.MiniAppStopReason
import kotlin.system.exitProcess

/**
 * An uncaught exception handler for MiniApps
 * This handler notifies the lifecycle of any uncaught exceptions (except startup exceptions)
 * Then the MiniApp is stopped
 * Finally, unless the control flag is set and the exception was thrown outside the Main Thread,
 * the previous handler is invoked (or the process exits if there is none)
 */
class UncaughtMiniAppExceptionHandler(
    private val oldExceptionHandler: Thread.UncaughtExceptionHandler?,
    private val activity: Activity,
    private val shouldCatchException: Boolean,
    private val miniApp: MiniApp,
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread, e: Throwable) {
        // Startup exceptions are not reported to the lifecycle, and they are always passed on to
        // the previous handler below.
        val isStartupException = e is MiniAppStartupException
        if (!isStartupException) {
            Services.Application.lifecycle.notifyMiniApplicationException(miniApp, e)
        }

        Services.SuperApps.exit(activity, MiniAppStopReason.EXCEPTION)

        val isMainThread = Looper.getMainLooper().thread == t
        // The exception is swallowed only when catching is enabled, it came from a background
        // thread and it is not a startup exception.
        if (!shouldCatchException || isMainThread || isStartupException) {
            if (oldExceptionHandler != null) {
                oldExceptionHandler.uncaughtException(t, e)
            } else {
                // Without a previous handler, the process ends with status 1.
                exitProcess(1)
            }
        }
    }
}
