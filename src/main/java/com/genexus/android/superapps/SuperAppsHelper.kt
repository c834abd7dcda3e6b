/*
 * Implements the super apps service. It holds the current settings and API, builds load and search
 * tasks, and closes the running mini app. Each load merges the settings current at call time with
 * the caller's options, so a later setSettings affects the loads that follow it.
 */
package com.genexus.android.superapps

import android.app.Activity
import android.content.Context
import com.genexus.android.core.base.metadata.superapp.api.SuperAppApi
import com.genexus.android.core.base.services.ISuperApps
import com.genexus.android.core.base.services.ISuperAppsPrototyping
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.base.services.superapps.ISuperAppSettings
import com.genexus.android.core.superapps.LoadingOptions
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.MiniAppCollection
import com.genexus.android.core.superapps.MiniAppStopReason
import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.core.superapps.errors.SearchError
import com.genexus.android.core.superapps.security.MiniAppPermissions
import com.genexus.android.core.tasking.Task
import com.genexus.android.superapps.api.metadata.SuperAppApiLoadStep
import com.genexus.android.superapps.configuration.SuperAppSettings
import com.genexus.android.superapps.sandbox.SuperAppsPrototypingHelper
import com.genexus.android.superapps.tasks.LoadTask
import com.genexus.android.superapps.tasks.SearchTask

/**
 * The module's super apps service. Its first settings are the properties of the super app's API file;
 * SuperAppApiLoadStep replaces them once metadata is loaded.
 */
class SuperAppsHelper(private val context: Context) : ISuperApps {
    private var settings: ISuperAppSettings =
        SuperAppSettings(context, SuperAppApiLoadStep.getApiProperties(context, Services.Application.main))
    private var api: SuperAppApi? = null
    private val permissions = MiniAppPermissions()
    /**
     * Created on first use with the settings current at that moment, so a setSettings call after
     * that does not reach it.
     */
    private val prototyping by lazy { SuperAppsPrototypingHelper(context, settings) }

    override fun getSettings() = settings

    override fun setSettings(settings: ISuperAppSettings) {
        this.settings = settings
    }

    override fun getApi() = api

    override fun setApi(api: SuperAppApi?) {
        this.api = api
    }

    /**
     * Each call builds a new LoadTask. LoadingOptions.complement combines the settings, the given
     * options (null allowed) and the mini app.
     */
    override fun load(miniApp: MiniApp, options: LoadingOptions?): Task<Boolean, LoadError> =
        LoadTask.Builder(context)
            .withOptions(LoadingOptions.complement(settings, options, miniApp))
            .build()
            .load(miniApp)

    override fun search(url: String): Task<MiniAppCollection, SearchError> = SearchTask(url).search()

    /**
     * Closing without a reason counts as a stop by the user.
     */
    override fun exit(activity: Activity) = exit(activity, MiniAppStopReason.USER)

    /** Closes the running mini app and tells the lifecycle why it stopped. */
    override fun exit(activity: Activity, reason: MiniAppStopReason) {
        // With no mini app loaded nothing happens: the activity stays open and no stop is
        // reported.
        val miniApp = Services.Application.getMiniApp() ?: return
        // The mini app is captured before unloading, so the listeners still receive it. The
        // activity finishes first, the mini app is unloaded next, and the stop is reported last.
        activity.finish()
        Services.Application.unloadMiniApp()
        Services.Application.lifecycle.notifyMiniApplicationStopped(miniApp, reason)
    }

    override fun getCachedMiniApps(): List<MiniApp> = MiniApp.getCached()

    override fun getPermissions() = permissions

    override fun getPrototyping(): ISuperAppsPrototyping = prototyping
}
