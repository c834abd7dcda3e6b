// Stand-in for the host runtime's session events.
package com.genexus.android.core.common.security

enum class ApplicationSessionEvent { LOGGED_IN, LOGGED_OUT }

interface OnApplicationSessionUpdatedListener {
    fun onApplicationSessionUpdated(event: ApplicationSessionEvent)
}
