package com.genexus.android.superapps.sandbox

import android.content.Context
import androidx.annotation.RequiresPermission
import com.genexus.android.core.base.services.ISuperAppsPrototyping
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.base.services.UrlBuilder
import com.genexus.android.core.base.services.superapps.ISuperAppSettings
import com.genexus.android.core.superapps.LoadingOptions
import com.genexus.android.core.superapps.MiniAppCollection
import com.genexus.android.core.superapps.PrototypingApplication
import com.genexus.android.core.superapps.PrototypingApplicationCollection
import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.core.superapps.errors.SearchError
import com.genexus.android.core.tasking.Task
import com.genexus.android.superapps.tasks.DownloadPrototypingTask
import com.genexus.android.superapps.tasks.LoadPrototypingTask
import com.genexus.android.superapps.tasks.SearchPrototyperTask
import kotlin.reflect.full.primaryConstructor

/**
 * Helper to open SuperApps Sandbox/Prototyping
 * Provides utility methods to load, download and search prototyping applications
 */
class SuperAppsPrototypingHelper(
    private val context: Context,
    private val settings: ISuperAppSettings
) : ISuperAppsPrototyping {

    /** Invokers are looked up by class name; null when the implementation is not available */
    private var sandboxInvoker: IPrototypingLoaderInvoker? =
        getInvoker(SANDBOX_INVOKER_IMPL_CLASS)

    /**
     * Both invokers are resolved and initialized once, when the helper is constructed.
     */
    private var prototypingInvoker: IPrototypingLoaderInvoker? =
        getInvoker(PROTOTYPING_INVOKER_IMPL_CLASS)


    /**
     * LoadSandbox
     * @return Task with loading status
     *
     * @throws SecurityException if camera permission is not granted
     */
    @RequiresPermission(android.Manifest.permission.CAMERA)
    override suspend fun loadSandbox(): Task<Boolean, LoadError>? {
        // @RequiresPermission only drives lint, so the permission is checked again at runtime.
        if (!Services.Permissions.checkSelfPermissions(android.Manifest.permission.CAMERA)) {
            throw SecurityException("Camera permission is needed in order to execute LoadSandbox")
        }
        // Returns null without launching when the sandbox implementation could not be loaded.
        return sandboxInvoker?.launch()
    }

    /**
     * LoadPrototyping
     * @return Task with loading status
     *
     * @throws SecurityException if camera permission is not granted
     */
    @RequiresPermission(android.Manifest.permission.CAMERA)
    suspend fun loadPrototyping(): Task<Boolean, LoadError>? {
        if (!Services.Permissions.checkSelfPermissions(android.Manifest.permission.CAMERA)) {
            throw SecurityException("Camera permission is needed in order to execute LoadPrototyper")
        }
        return prototypingInvoker?.launch()
    }

    /**
     * Download a prototyping application. ISuperAppSettings are used for DownloadTask configuration.
     * @param prototypingApplication prototyping applications object obtained from Search.
     * @return a Task with downloading status.
     */
    fun download(
        prototypingApplication: PrototypingApplication
    ): Task<Boolean, LoadError> {
        return download(prototypingApplication, null);
    }

    /**
     * Download a prototyping application.
     * @param prototypingApplication prototyping applications object obtained.
     * @param loadingOptions Controls the downloading options.
     * @return a Task with downloading status.
     */
    fun download(
        prototypingApplication: PrototypingApplication,
        loadingOptions: LoadingOptions?
    ): Task<Boolean, LoadError> {
        val app = prototypingApplication.clone()
        // Null options are left for complement to fill from the settings and the app.
        val opt = LoadingOptions.complement(settings, loadingOptions, app)

        return DownloadPrototypingTask.Builder(context)
            .withOptions(opt)
            .build()
            .download(app)
    }

    /**
     * Load a prototyping application. ISuperAppSettings are used for LoadTask configuration.
     * @param prototypingApplication prototyping applications object obtained from LoadPrototyping or SearchPrototyping.
     * @return a Task with loading status.
     */
    fun load(
        prototypingApplication: PrototypingApplication
    ): Task<Boolean, LoadError> {
        return load(prototypingApplication, null);
    }

    /**
     * Load a prototyping application.
     * @param prototypingApplication prototyping applications object obtained.
     * @param loadingOptions Controls the loading options.
     * @return a Task with loading status.
     */
    fun load(
        prototypingApplication: PrototypingApplication,
        loadingOptions: LoadingOptions?
    ): Task<Boolean, LoadError> {
        val app = prototypingApplication.clone()
        val opt = LoadingOptions.complement(settings, loadingOptions, app)

        return LoadPrototypingTask.Builder(context)
            .withOptions(opt)
            .build()
            .load(app)
    }


    /**
     * SearchPrototyping application created for an specific installation.
     * @param servicesUrl Services URL to perform the search.
     */
    fun searchByServicesUrl(servicesUrl: String): Task<PrototypingApplicationCollection, SearchError> {
        // The generic cast is unchecked, so a wrong element type fails only where the result is
        // used.
        return SearchPrototyperTask(UrlBuilder(servicesUrl)).search() as Task<PrototypingApplicationCollection, SearchError>
    }

    /**
     * Search MiniApps using services url and a token to identify them.
     * The url must end with the token.
     *
     * @throws IllegalArgumentException if url is invalid
     */
    fun searchByToken(url: String, token: String): Task<MiniAppCollection, SearchError> {
        if (!url.endsWith(token)) {
            throw IllegalArgumentException("SearchByToken URL is invalid")
        }
        return Services.SuperApps.search(url)
    }

    /**
     * Each cached MiniApp becomes a PrototypingApplication carrying only id, version, appEntry and
     * apiUri. An empty cache gives an empty collection.
     */
    fun getCachedPrototypingApps(): PrototypingApplicationCollection {
        val miniApps = Services.SuperApps.getCachedMiniApps()
        val prototypingApps = PrototypingApplicationCollection()
        miniApps.forEach {
            prototypingApps.add(
                PrototypingApplication(it.id, it.version).also { newMiniApp ->
                    newMiniApp.appEntry = it.appEntry
                    newMiniApp.apiUri = it.apiUri
                    newMiniApp.UriMaker = UrlBuilder(it.apiUri)
                    // The metadata URL is derived from apiUri and appEntry, not copied from the
                    // cached app.
                    newMiniApp.metadataRemoteUrl =
                        newMiniApp.UriMaker?.getApplicationMetadataUrl(newMiniApp.appEntry)
                }
            )
        }
        return prototypingApps
    }

    /**
     * Only the sandbox invoker decides this, so the result stays true even when the prototyping
     * implementation is absent.
     */
    override fun isEnabled(): Boolean {
        return sandboxInvoker != null
    }

    /**
     * Only ClassNotFoundException is turned into null. A class without a primary constructor also
     * yields null. A class that is not an IPrototypingLoaderInvoker, or whose constructor needs
     * arguments, throws out of here.
     */
    private fun getInvoker(clazz: String): IPrototypingLoaderInvoker? {
        try {
            val invokerClass: Class<*> = Class.forName(clazz)
            val constructor = invokerClass.kotlin.primaryConstructor
            val invoker = constructor?.call() as IPrototypingLoaderInvoker?
            invoker?.initialize()
            return invoker
        } catch (e: ClassNotFoundException) {
            return null
        }
    }

    companion object {
        private const val SANDBOX_INVOKER_IMPL_CLASS = "com.genexus.android.superapps.sandbox.LoadSandboxInvokerImpl"
        private const val PROTOTYPING_INVOKER_IMPL_CLASS = "com.genexus.android.superapps.prototyping.LoadPrototypingInvokerImpl"
    }
}
