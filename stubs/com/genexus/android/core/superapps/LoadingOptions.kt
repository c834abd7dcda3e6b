// Stand-in for the host runtime's loading options. Unset (null) options are filled from the super app settings.
package com.genexus.android.core.superapps

import android.net.Uri
import com.genexus.android.core.base.services.superapps.ISuperAppSettings

data class LoadingOptions(
    val maxCount: Int? = null,
    val maxDays: Int? = null,
    val catchUnhandledExceptions: Boolean? = null,
    val checkDependencies: Boolean? = null,
    val allowApiMocking: Boolean? = null,
    val allowWebMiniApps: Boolean? = null,
    val checkSignature: Boolean? = null,
    val security: LoadingSecurityOptions? = null
) {
    class Builder {
        private var security: LoadingSecurityOptions? = null

        fun withSecurityOptions(security: LoadingSecurityOptions) = apply { this.security = security }
        fun build() = LoadingOptions(security = security)
    }

    companion object {
        fun complement(settings: ISuperAppSettings, options: LoadingOptions?, app: MiniApp): LoadingOptions {
            val given = options ?: LoadingOptions()
            val defaults = settings.loadingOptions
            val security = given.security ?: LoadingSecurityOptions()
            val defaultSecurity = defaults.security ?: LoadingSecurityOptions()
            return LoadingOptions(
                given.maxCount ?: defaults.maxCount,
                given.maxDays ?: defaults.maxDays,
                given.catchUnhandledExceptions ?: defaults.catchUnhandledExceptions,
                given.checkDependencies ?: defaults.checkDependencies,
                given.allowApiMocking ?: defaults.allowApiMocking,
                given.allowWebMiniApps ?: defaults.allowWebMiniApps,
                given.checkSignature ?: defaults.checkSignature,
                LoadingSecurityOptions(
                    security.allowMiniAppGAMLogin ?: defaultSecurity.allowMiniAppGAMLogin,
                    security.checkScopes ?: defaultSecurity.checkScopes,
                    security.superAppTokenRetrievalCallback ?: defaultSecurity.superAppTokenRetrievalCallback,
                    security.tokenCheckUrl ?: defaultSecurity.tokenCheckUrl,
                    security.tokenCheckObject ?: defaultSecurity.tokenCheckObject,
                    security.scopesCheckUrl ?: defaultSecurity.scopesCheckUrl,
                    security.scopesCheckObject ?: defaultSecurity.scopesCheckObject
                )
            )
        }
    }
}

data class LoadingSecurityOptions(
    val allowMiniAppGAMLogin: Boolean? = null,
    val checkScopes: Boolean? = null,
    val superAppTokenRetrievalCallback: OnApplicationTokenRequiredCallback? = null,
    val tokenCheckUrl: Uri? = null,
    val tokenCheckObject: String? = null,
    val scopesCheckUrl: Uri? = null,
    val scopesCheckObject: String? = null
) {
    class Builder {
        private var callback: OnApplicationTokenRequiredCallback? = null

        fun withAuthTokenRetrievalCallback(callback: OnApplicationTokenRequiredCallback) = apply { this.callback = callback }
        fun build() = LoadingSecurityOptions(superAppTokenRetrievalCallback = callback)
    }
}
