package com.genexus.android.superapps.sandbox

import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.core.tasking.Task

/**
 * Reads what to load (from the camera) and loads it. Implementations are looked up by class name.
 */
interface IPrototypingLoaderInvoker {
    fun initialize()

    /** The load task, or null when nothing could be read or found. */
    suspend fun launch(): Task<Boolean, LoadError>?
}
