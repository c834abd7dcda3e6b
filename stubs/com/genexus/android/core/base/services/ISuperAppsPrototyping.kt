// Stand-in for the host runtime's prototyping service, which the module provides.
package com.genexus.android.core.base.services

import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.core.tasking.Task

interface ISuperAppsPrototyping {
    suspend fun loadSandbox(): Task<Boolean, LoadError>?
    fun isEnabled(): Boolean
}
