/*
 * Reads the super app's settings from a properties node. A null node gives an empty id, version 0
 * and every loading option unset. Each loading option is read as a string and then converted, so a
 * value that does not parse counts the same as a missing one.
 */
package com.genexus.android.superapps.configuration

import android.content.Context
import android.net.Uri
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.base.services.superapps.ISuperAppSettings
import com.genexus.android.core.superapps.LoadingOptions
import com.genexus.android.core.superapps.LoadingSecurityOptions

/**
 * The super app's settings, read from the "properties" node of its API file. Options that the node does
 * not set stay unset, so each load applies its own default.
 */
class SuperAppSettings(context: Context, properties: INodeObject?) : ISuperAppSettings {
    private val id = properties?.getString("id") ?: ""
    private val version = properties?.optInt("version") ?: 0
    private val notAuthorizedUIObject = properties?.getString("notAuthorizedObject")
    private val requestScopesUIObject = properties?.getString("requestScopesObject")
    /**
     * Example: maxCount "20" becomes 20, while "twenty" or a missing key leaves it null, so the
     * load's own default applies.
     */
    private val options = LoadingOptions(
        maxCount = properties.int("maxCount"),
        maxDays = properties.int("maxDays"),
        catchUnhandledExceptions = properties.bool("catchUnhandledExceptions"),
        checkDependencies = properties.bool("checkDynamicDependencies"),
        allowApiMocking = properties.bool("allowApiMocking"),
        allowWebMiniApps = properties.bool("allowWebMiniApps"),
        checkSignature = properties.bool("checkSignature"),
        security = LoadingSecurityOptions(
            allowMiniAppGAMLogin = properties.bool("allowMiniAppGAMLogin"),
            checkScopes = properties.bool("checkScopes"),
            tokenCheckUrl = properties?.getString("tokenCheckUrl")?.let { Uri.parse(it) },
            tokenCheckObject = properties?.getString("tokenCheckObject"),
            scopesCheckUrl = properties?.getString("scopesCheckUrl")?.let { Uri.parse(it) },
            scopesCheckObject = properties?.getString("scopesCheckObject")
        )
    )

    /** The X.509 public key, in Base64, that mini app signatures are verified with. */
    val publicKey: String? = properties?.getString("publicKey")

    override fun getId() = id
    override fun getVersion() = version
    /**
     * Unset means true here: unhandled exceptions are caught unless the node sets "false".
     */
    override fun getCatchUnhandledExceptions() = options.catchUnhandledExceptions ?: true
    /**
     * Unset means false here, the opposite default to the catch flag.
     */
    override fun getCheckDynamicDependencies() = options.checkDependencies ?: false
    override fun getMiniAppNotAuthorizedUIObject() = notAuthorizedUIObject
    override fun getMiniAppRequestScopesUIObject() = requestScopesUIObject
    override fun getLoadingOptions() = options

    /**
     * Converts with toIntOrNull, so "20" gives 20 and "20.5" gives null.
     */
    private fun INodeObject?.int(name: String) = this?.getString(name)?.toIntOrNull()
    /**
     * Strict parsing accepts only the exact strings "true" and "false". "TRUE", "1" or "yes" all
     * give null.
     */
    private fun INodeObject?.bool(name: String) = this?.getString(name)?.toBooleanStrictOrNull()
}
