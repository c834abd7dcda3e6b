/*
 * Loads a mini app and starts its activity, reporting the result through this Task's onSuccess and
 * onFailure. load skips the download when the mini app is already ready to launch; otherwise it
 * downloads it and launches only after a true result. launch runs the security checks when the
 * mini app is secure, then registers the one-shot lifecycle listener and starts the activity. The
 * listener records usage and, for native mini apps, reads properties, invalidates and migrates
 * preferences. Every option is read once from LoadingOptions at construction, with defaults for
 * missing values.
 */
package com.genexus.android.superapps.tasks

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri

import com.genexus.android.core.application.LifecycleListeners
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.LoadingOptions
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.MiniAppStopReason
import com.genexus.android.core.superapps.OnApplicationTokenRequiredCallback
import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.core.tasking.Task
import com.genexus.android.miniapps.base.MiniAppIntentFactory
import com.genexus.android.superapps.configuration.MiniAppInvalidator
import com.genexus.android.superapps.configuration.MiniAppPreferencesMigration

open class LoadTask(
    private val context: Context,
    private val loadingOptions: LoadingOptions
) : Task<Boolean, LoadError>(TAG) {

    /**
     * Missing limits default to 0 and are passed unchanged to MiniAppInvalidator when a native
     * mini app starts.
     */
    private val maxCount = loadingOptions.maxCount ?: 0
    private val maxDays = loadingOptions.maxDays ?: 0
    /**
     * Defaults to true; this flag and allowApiMocking only reach the load intent built in start.
     */
    private val catchUnhandledExceptions = loadingOptions.catchUnhandledExceptions ?: true
    private val checkDependencies = loadingOptions.checkDependencies ?: false
    private val allowApiMocking = loadingOptions.allowApiMocking ?: false

    // #security
    private val allowMiniAppGAMLogin: Boolean = loadingOptions.security?.allowMiniAppGAMLogin ?: false
    /**
     * When loadingOptions.security is null, both security flags are false and every URL, object
     * and callback below is null.
     */
    private val checkScopes: Boolean = loadingOptions.security?.checkScopes ?: false
    private val superAppTokenRetrievalCallback: OnApplicationTokenRequiredCallback? = loadingOptions.security?.superAppTokenRetrievalCallback
    private val tokenCheckUrl: Uri? = loadingOptions.security?.tokenCheckUrl
    private val tokenCheckObject: String? = loadingOptions.security?.tokenCheckObject
    private val scopesCheckUrl: Uri? = loadingOptions.security?.scopesCheckUrl
    private val scopesCheckObject: String? = loadingOptions.security?.scopesCheckObject

    /**
     * One-shot listener: launch registers it before starting the activity, and it unregisters
     * itself after the first start it sees; a failed start unregisters it at once.
     */
    private val miniAppLifecycle: LifecycleListeners.MiniApp = object : LifecycleListeners.MiniApp {
        override fun onMiniAppCreated(miniApp: MiniApp) {}
        override fun onMiniAppResumed(miniApp: MiniApp) {}
        override fun onMiniAppStopped(miniApp: MiniApp, reason: MiniAppStopReason) {}
        override fun onMiniAppPaused(miniApp: MiniApp, superApp: GenexusApplication) {}
        override fun onMiniAppException(miniApp: MiniApp, t: Throwable) {}

        // The last-used time is set for every mini app type, but properties, invalidation and
        // preference migration run only for Native ones.
        override fun onMiniAppStarted(miniApp: MiniApp) {
            miniApp.preferences.setLastUsedNow()

            if (miniApp.type === MiniApp.Type.Native) {
                miniApp.files.readProperties(allowMiniAppGAMLogin)

                MiniAppInvalidator(miniApp).run(maxCount, maxDays)
                MiniAppPreferencesMigration(miniApp).run()
            }

            // Removes itself by `this`, the same instance that launch registers, so later starts
            // are not handled again.
            Services.Application.lifecycle
                .unregisterMiniApplicationLifecycleListener(this)
        }
    }

    /**
     * Returns this task at once so callers can attach listeners. A download failure forwards its
     * error and extra unchanged, while a download that succeeds with false is reported as
     * LoadError.IO.
     */
    fun load(miniApp: MiniApp): Task<Boolean, LoadError> {
        execute {
            // If the Mini App is ready to launch, avoid a download.
            if (miniApp.isReadyToLaunch) {
                launch(miniApp)
                return@execute
            }

            getDownloadTask(context, loadingOptions)
                .download(miniApp)
                .addOnFailureListener { error, extra -> onFailure(error, extra) }
                .addOnSuccessListener { value, _ ->
                    if (!value) onFailure(LoadError.IO)
                    else launch(miniApp)
                }
        }

        return this
    }

    /**
     * Open so a subclass can supply another DownloadTask; by default it is built from this task's
     * own context and options.
     */
    protected open fun getDownloadTask(context: Context, loadingOptions: LoadingOptions): DownloadTask {
        return DownloadTask.Builder(context)
            .withOptions(loadingOptions)
            .build()
    }

    /**
     * A failed security check has already called onFailure inside checkSecurity, so this returns
     * without reporting again.
     */
    private fun launch(miniApp: MiniApp) {
        // If the Mini App has security configuration check security, then start
        if (miniApp.isSecure && !checkSecurity(miniApp)) {
            return
        }

        // The listener is registered before the activity is started so it is in place when the
        // start is reported.
        Services.Application.lifecycle
            .registerMiniApplicationLifecycleListener(miniAppLifecycle)

        // Dependencies are initialized only when the option is on and the mini app is Native.
        if (checkDependencies && miniApp.type === MiniApp.Type.Native) {
            miniApp.dependencies.initialize()
        }

        // When the start fails, no start callback will remove the listener, so it is removed here
        // before RUNTIME is reported.
        if (!start(miniApp)) {
            Services.Application.lifecycle.unregisterMiniApplicationLifecycleListener(miniAppLifecycle)
            onFailure(LoadError.RUNTIME)
            return
        }

        onSuccess(true)
    }

    // Returns true if the Mini App passed security verification and should be opened
    private fun checkSecurity(miniApp: MiniApp) : Boolean {
        val securityManager = miniApp.securityManager

        // Get super app token from callback, if any
        val superAppToken = securityManager.getTokenFromCallback(superAppTokenRetrievalCallback)
        val superAppTokenType = superAppToken?.getTokenType()
        val superAppAccessToken = superAppToken?.getAccessToken()

        // Check scopes
        if (checkScopes) {
            // Throws only when both the URL (null or an empty string) and the object are missing;
            // either one is enough to proceed.
            if (scopesCheckUrl?.toString().isNullOrEmpty() &&
                scopesCheckObject.isNullOrEmpty()) {
                // Scopes check setting is null or empty
                throw IllegalArgumentException("Super App should check Mini App scopes but scopes check setting is null or empty")
            }

            val scopesCheckRes = securityManager.checkScopes(scopesCheckUrl, scopesCheckObject, superAppTokenType, superAppAccessToken)
            if (!scopesCheckRes.isAllowed()) {
                Services.Log.error(TAG, "MiniApp '${miniApp.getAppEntry()}' scopes verification failed.")
                onFailure(LoadError.AUTHORIZATION_SCOPES, scopesCheckRes)
                return false
            }
        }

        // Get token for access Mini App resources
        if (tokenCheckUrl?.toString().isNullOrEmpty() &&
            tokenCheckObject.isNullOrEmpty()) {
            // Cannot get token -> Cannot open Mini App
            Services.Log.error(TAG, "Cannot retrieve token as token-retrieval URL and Object are null or empty.")
            onFailure(LoadError.AUTHORIZATION_CONFIG)
            return false 
        }
        val tokenRetrievalRes = securityManager.retrieveToken(tokenCheckUrl, tokenCheckObject, superAppTokenType, superAppAccessToken)
        val miniAppToken = tokenRetrievalRes.getToken()
        val miniAppAccessToken = miniAppToken?.getAccessToken()
        val miniAppAccessTokenType = miniAppToken?.getTokenType()
        // A null token or an empty access token both count as failure, and the retrieval result is
        // passed as the failure extra.
        if (miniAppAccessToken.isNullOrEmpty()) {
            Services.Log.error(TAG, "MiniApp '${miniApp.getAppEntry()}' access token verification failed.")
            onFailure(LoadError.AUTHORIZATION_TOKEN, tokenRetrievalRes)
            return false
        }
        // The token is stored only after it has been checked to be non-empty.
        securityManager.setAccessToken(miniAppAccessTokenType, miniAppAccessToken)

        // Configure tokenExpired callback
        securityManager.configureTokenExpiredCallback(tokenCheckUrl, tokenCheckObject, superAppTokenRetrievalCallback)


        // Success
        return true
    }

    /**
     * The mini app is set as current before startActivity. It is unloaded again only on
     * ActivityNotFoundException, and any other exception propagates.
     */
    private fun start(miniApp: MiniApp): Boolean {
        val intent = MiniAppIntentFactory.getLoadIntent(context, miniApp, catchUnhandledExceptions, allowApiMocking)

        try {
            Services.Application.setMiniApp(miniApp)
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            Services.Log.error(ex)
            Services.Application.unloadMiniApp()
            return false
        }

        return true
    }

    /**
     * Builds the task from the builder's context and its inherited loadingOptions.
     */
    class Builder(context: Context) : BaseBuilder<LoadTask>(context) {
        override fun build(): LoadTask {
            return LoadTask(context, loadingOptions)
        }
    }

    companion object {
        /**
         * Used both as the task name and as the log tag.
         */
        const val TAG = "MiniAppLoading"
    }
}
