/*
 * Scans a services URL with the camera, searches it through the prototyping helper and loads the
 * first application found. When nothing is scanned or the search finds nothing, launch returns
 * null and loads nothing.
 */
package com.genexus.android.superapps.prototyping

import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.PrototypingApplication
import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.core.tasking.Task
import com.genexus.android.scanner.CameraScanner
import com.genexus.android.superapps.sandbox.IPrototypingLoaderInvoker
import com.genexus.android.superapps.sandbox.SuperAppsPrototypingHelper
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Scans a prototyper's services URL and loads the first application it serves.
 */
class LoadPrototypingInvokerImpl : IPrototypingLoaderInvoker {
    /**
     * Stays null until initialize runs. Calling launch before that returns null without scanning.
     */
    private var scanner: CameraScanner? = null

    override fun initialize() {
        scanner = CameraScanner
    }

    override suspend fun launch(): Task<Boolean, LoadError>? {
        val servicesUrl = scanner?.scan() ?: return null
        // The cast requires the prototyping service to be a SuperAppsPrototypingHelper, and any
        // other implementation throws ClassCastException.
        val helper = Services.SuperApps.prototyping as SuperAppsPrototypingHelper
        // Resumes with null when the task has no result or an empty list.
        val app = suspendCoroutine<PrototypingApplication?> { continuation ->
            helper.searchByServicesUrl(servicesUrl)
                .addOnCompleteListener { continuation.resume(it.result?.firstOrNull() as PrototypingApplication?) }
        } ?: return null
        return helper.load(app)
    }
}
