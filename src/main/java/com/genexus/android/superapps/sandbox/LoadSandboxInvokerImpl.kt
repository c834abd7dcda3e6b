/*
 * Scans a sandbox URL with the camera and searches with the URL's last path segment as the token.
 * It then loads the first mini app found through the super apps service with null options. Nothing
 * is loaded when the scan or the search yields nothing.
 */
package com.genexus.android.superapps.sandbox

import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.core.tasking.Task
import com.genexus.android.scanner.CameraScanner
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Scans a sandbox code: a search URL that ends in its token. Loads the first mini app that the search
 * finds.
 */
class LoadSandboxInvokerImpl : IPrototypingLoaderInvoker {
    private var scanner: CameraScanner? = null

    override fun initialize() {
        scanner = CameraScanner
    }

    override suspend fun launch(): Task<Boolean, LoadError>? {
        val url = scanner?.scan() ?: return null
        val helper = Services.SuperApps.prototyping as SuperAppsPrototypingHelper
        // A URL ending in "/abc123" gives the token "abc123". A URL without any slash is passed
        // whole as the token.
        val miniApp = suspendCoroutine<MiniApp?> { continuation ->
            helper.searchByToken(url, url.substringAfterLast('/'))
                .addOnCompleteListener { continuation.resume(it.result?.firstOrNull()) }
        } ?: return null
        // Unlike the prototyping invoker, this load goes through the super apps service rather
        // than the helper.
        return Services.SuperApps.load(miniApp, null)
    }
}
