/*
 * Reads the super app API metadata for a mini app from the mock application's definitions instead
 * of the mini app's own, then parses and registers it through the parent step.
 */
package com.genexus.android.superapps.api.metadata

import android.content.Context
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.superapps.MiniApp

class SuperAppApiForMockLoadStep(
    context: Context,
    private val mockApp: GenexusApplication,
    private val miniApp: MiniApp
) : SuperAppApiLoadStep(miniApp, context) {

    /**
     * The mini app and the mock application both go to the mock definition lookup, and the final
     * flag is false.
     */
    override fun getSuperAppApiFileObject(): INodeObject? =
        MetadataLoader.getSuperAppMockDefinition(FILE_SUPERAPP_API, miniApp, mockApp, false)
}
