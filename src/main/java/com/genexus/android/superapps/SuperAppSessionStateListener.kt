/*
 * Clears MiniApp sessions on user logout by listening for application session updates and calling
 * each cached MiniApp's security manager.
 */
package com.genexus.android.superapps

import com.genexus.android.core.base.services.Services
import com.genexus.android.core.common.security.ApplicationSessionEvent
import com.genexus.android.core.common.security.OnApplicationSessionUpdatedListener

class SuperAppSessionStateListener : OnApplicationSessionUpdatedListener {

    override fun onApplicationSessionUpdated(event: ApplicationSessionEvent) {

        // Every event except LOGGED_OUT returns early, so MiniApp logins stay as they are.
        if (event != ApplicationSessionEvent.LOGGED_OUT)
            return

        // On logout, clear the login information of every cached MiniApp.
        for (miniApplication in Services.SuperApps.cachedMiniApps) {
            miniApplication.getSecurityManager().clearLoginInformation()
        }
    }
}
