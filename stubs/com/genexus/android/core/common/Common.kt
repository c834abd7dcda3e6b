// Stand-in for the host runtime's common helpers.
package com.genexus.android.core.common

import com.genexus.android.core.base.metadata.GenexusApplication
import java.util.Collections

class ApplicationToken(private val tokenType: String?, private val accessToken: String?) {
    fun getTokenType() = tokenType
    fun getAccessToken() = accessToken
}

object HttpHeaders {
    fun getSecurityHeaders(app: GenexusApplication): Map<String, String> =
        mapOf("Authorization" to "${app.securityManager.accessTokenType} ${app.securityManager.accessToken}")
}

/** Keeps the ids of the applications that have a running instance. */
object IntentHelper {
    @JvmField val instances: MutableSet<String> = Collections.synchronizedSet(HashSet())

    fun removeApplicationInstance(app: GenexusApplication) { instances.remove(app.name) }
}
