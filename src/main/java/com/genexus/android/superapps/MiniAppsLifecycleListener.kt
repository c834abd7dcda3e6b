/*
 * Handles mini app lifecycle events and ignores creation, start, resume and pause. A stop caused
 * by an expired authorization token sends the user to a configured not-authorized object. Every
 * stop then removes the mini app's application instance. Exceptions are reported with the mini
 * app's identity, but only when logging is enabled.
 */
package com.genexus.android.superapps

import com.genexus.android.core.application.LifecycleListeners
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.common.IntentHelper
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.MiniAppException
import com.genexus.android.core.superapps.MiniAppStopReason

class MiniAppsLifecycleListener(private val logExceptions: Boolean) : LifecycleListeners.MiniApp {
    override fun onMiniAppCreated(miniApp: MiniApp) {}
    override fun onMiniAppStarted(miniApp: MiniApp) {}
    override fun onMiniAppResumed(miniApp: MiniApp) {}
    override fun onMiniAppPaused(miniApp: MiniApp, superApp: GenexusApplication) {}

    override fun onMiniAppStopped(miniApp: MiniApp, reason: MiniAppStopReason) {
        if (reason == MiniAppStopReason.AUTHORIZATION_TOKEN) {
            Services.Log.error("Mini App closed as token expired and a new one couldn't be retrieved")
            val notAuthorizedObjectName = Services.SuperApps.settings.miniAppNotAuthorizedUIObject
            // If the setting is null or empty, only a warning is logged and no object is shown,
            // but the instance is still removed below.
            if (notAuthorizedObjectName.isNullOrEmpty()) {
                Services.Log.warning("Super App object for Mini App AUTHORIZATION error not configured in settings")
            } else {
                miniApp.securityManager.handleNotAuthorized(Services.Application.appContext, notAuthorizedObjectName)
            }
        }

        // Runs for every stop reason, including after the authorization handling above.
        IntentHelper.removeApplicationInstance(miniApp)
    }

    override fun onMiniAppException(miniApp: MiniApp, t: Throwable) {
        if (!logExceptions) {
            return
        }
        // Keys are set before the exception is reported so the report carries them; this is
        // skipped when no crashlytics service exists.
        Services.Analytics.crashlytics?.let {
            it.setCustomKey("MiniAppName", miniApp.name)
            it.setCustomKey("MiniAppId", miniApp.id)
            it.setCustomKey("MiniAppVersion", miniApp.version)
        }
        val e = MiniAppException("MiniApp threw exception:", t)
        Services.Log.error(e)
        Services.Analytics.onException(e)
    }
}
