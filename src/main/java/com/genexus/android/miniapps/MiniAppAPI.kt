/*
 * Closes the running mini app through the super apps service when generated code calls "Exit",
 * then returns a success result that lets the calling event continue.
 */
package com.genexus.android.miniapps

import android.app.Activity
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.externalapi.ExternalApi
import com.genexus.android.core.externalapi.ExternalApiResult

/**
 * GeneXusMiniApps.MiniApp: "Exit" closes the running mini app.
 */
class MiniAppAPI(activity: Activity) : ExternalApi(activity) {
    init {
        addMethodHandler("Exit") {
            Services.SuperApps.exit(activity)
            ExternalApiResult.SUCCESS_CONTINUE
        }
    }
}
