/*
 * Connects super app support to the host application when the module is initialized. It registers
 * a listener that loads the super app API once metadata is ready, and registers three external
 * APIs under their names. It also connects a helper to the services linker and adds listeners for
 * MiniApp lifecycle and session events. Dynamic feature support starts only when the settings turn
 * on dependency checks.
 */
package com.genexus.android.superapps

import android.content.Context

import com.genexus.android.core.application.LifecycleListeners
import com.genexus.android.core.base.services.IApplication
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.externalapi.ExternalApiDefinition
import com.genexus.android.core.externalapi.ExternalApiFactory
import com.genexus.android.core.framework.GenexusModule
import com.genexus.android.dynamicfeatures.DynamicFeaturesModule
import com.genexus.android.miniapps.MiniAppAPI
import com.genexus.android.superapps.api.metadata.SuperAppApiLoadStep

class SuperAppsModule : GenexusModule {

    override fun initialize(context: Context) {

        // metadataListener is set when the module is constructed, so it already exists by the time
        // initialize registers it.
        Services.Application.lifecycle.registerOnMetadataLoadFinished(metadataListener)

        ExternalApiFactory.addApi(ExternalApiDefinition("GeneXusSuperApps.Provisioning", ProvisioningAPI::class.java))
        ExternalApiFactory.addApi(ExternalApiDefinition("GeneXusSuperApps.MiniApps", MiniAppsAPI::class.java))
        ExternalApiFactory.addApi(ExternalApiDefinition("GeneXusMiniApps.MiniApp", MiniAppAPI::class.java))

        Services.Application.servicesLinker.connectSuperApps(SuperAppsHelper(context))

        // The setting is read once here, so a later change does not reach the listener already
        // created with it.
        val catchUnhandledExceptions: Boolean = Services.SuperApps.getSettings().getCatchUnhandledExceptions()
        Services.Application.lifecycle.registerMiniApplicationLifecycleListener(MiniAppsLifecycleListener(catchUnhandledExceptions))

        Services.Application.lifecycle.registerOnApplicationSessionUpdatedListener(SuperAppSessionStateListener())

        if (Services.SuperApps.getSettings().getCheckDynamicDependencies()) {
            DynamicFeaturesModule().initialize(context)
        }
    }
    
    // Once metadata is loaded, loads the super app API (unless it is native) and unregisters itself.
    private val metadataListener: LifecycleListeners.MetadataLoading = object : LifecycleListeners.MetadataLoading {
        override fun onMetadataLoadFinished(application: IApplication) {

            val api = Services.SuperApps.getApi()
            // A missing API is handled like a non-native one, so the load step runs in that case
            // too.
            if (api == null || !api.isNative) {
                SuperAppApiLoadStep(application.main, application.appContext).load()
            }
            // Removing itself after the first callback stops the API load from running again on
            // later metadata loads.
            application.lifecycle.unregisterOnMetadataLoadFinished(this)
        }
    }
}
