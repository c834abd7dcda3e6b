package com.genexus.android.miniapps.nativ3

import com.genexus.android.core.base.metadata.loader.LoadResult
import com.genexus.android.core.base.metadata.loader.MetadataLoadStep
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.init.IStartupLoader
import com.genexus.android.core.superapps.MiniApp

/**
 * Loads a native mini app: extracts its compressed metadata when it is not extracted yet, then runs the
 * load steps in order.
 */
class MiniApplicationLoader(private val miniApp: MiniApp, private val steps: List<MetadataLoadStep>) : IStartupLoader {

    override fun load(): LoadResult {
        if (!miniApp.isReadyToLaunch) {
            val metadata = miniApp.files.compressedMetadata ?: miniApp.files.compressedMetadataLocalFile
            if (metadata == null || !MiniAppFileUnzipper(Services.Application.appContext, miniApp).unzip(metadata)) {
                Services.Log.error("Metadata of Mini App '${miniApp.id}' could not be extracted")
                return LoadResult.result(LoadResult.RESULT_ERROR)
            }
        }
        steps.forEach { it.load() }
        return LoadResult.result(LoadResult.RESULT_OK)
    }
}
