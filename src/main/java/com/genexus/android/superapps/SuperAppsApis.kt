/*
 * Exposes the super apps service to generated code as two external APIs. Each handler suspends on
 * a coroutine until the service's task completes, then resumes with an ExternalApiResult. Load
 * keeps its callback so that activity results arriving later can be routed to it.
 */
package com.genexus.android.superapps

import android.app.Activity
import android.content.Intent
import com.genexus.android.core.base.application.OutputMessages
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.externalapi.ExternalApi
import com.genexus.android.core.externalapi.ExternalApiResult
import com.genexus.android.core.superapps.MiniApp
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * GeneXusSuperApps.Provisioning: "Load" loads a mini app with the super app's own token, resuming with
 * its outcome; the result of an activity it opened comes back through afterActivityResult.
 */
class ProvisioningAPI(activity: Activity) : ExternalApi(activity) {
    /**
     * Holds the callback of the latest Load. A later Load replaces it, so only the most recent
     * load receives activity results.
     */
    private var loadCallback: DefaultMiniAppLoadCallback? = null

    init {
        addMethodHandler("Load") { parameters ->
            val miniApp = parameters[0] as MiniApp
            val options = LoadingOptionsWithSuperAppToken.get(Services.Application.main)
            // DefaultMiniAppLoadCallback receives the continuation, and the handler returns only
            // when that continuation is resumed.
            suspendCoroutine { continuation ->
                val callback = DefaultMiniAppLoadCallback(miniApp, options, activity, continuation)
                loadCallback = callback
                Services.SuperApps.load(miniApp, options).addOnCompleteListener(callback)
            }
        }
    }

    /**
     * Without a pending Load callback, or when the callback returns null, the base class handles
     * the result.
     */
    override fun afterActivityResult(requestCode: Int, resultCode: Int, result: Intent?, methodName: String?): ExternalApiResult =
        loadCallback?.afterActivityResult(requestCode, resultCode) ?: super.afterActivityResult(requestCode, resultCode, result, methodName)
}

/**
 * GeneXusSuperApps.MiniApps: "Search" finds the mini apps at a services URL.
 */
class MiniAppsAPI(activity: Activity) : ExternalApi(activity) {
    init {
        // parameters[0] must be the services URL as a String. A failed task becomes a failure
        // whose single message is the task's error as text, which is "null" when there is none.
        addMethodHandler("Search") { parameters ->
            suspendCoroutine { continuation ->
                Services.SuperApps.search(parameters[0] as String).addOnCompleteListener { task ->
                    continuation.resume(
                        if (task.isSuccessful) ExternalApiResult.success(task.result)
                        else ExternalApiResult.failure(OutputMessages(listOf("${task.error}")))
                    )
                }
            }
        }
    }
}
