// Stand-in for the host runtime's small mini app types.
package com.genexus.android.core.superapps

import com.genexus.android.core.common.ApplicationToken

enum class MiniAppStopReason { USER, EXCEPTION, AUTHORIZATION_TOKEN }

class MiniAppException(message: String, cause: Throwable) : RuntimeException(message, cause)

interface OnApplicationTokenRequiredCallback {
    fun getApplicationToken(): ApplicationToken
}
