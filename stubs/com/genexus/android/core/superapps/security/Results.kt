// Stand-in for the host runtime's authorization results.
package com.genexus.android.core.superapps.security

import com.genexus.android.core.base.application.OutputMessages
import com.genexus.android.core.common.ApplicationToken

class MiniAppTokenRequestResult(private val token: ApplicationToken?, val messages: OutputMessages?) {
    fun getToken() = token
}

class MiniAppScopesRequestResult(private val allowed: Boolean, val scopes: String?, val messages: OutputMessages?) {
    fun isAllowed() = allowed
}
