/*
 * Makes the metadata info load step read its versions data from the mini app's bundled files
 * instead of the default source.
 */
package com.genexus.android.superapps.api.metadata.steps

import android.content.Context

import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.metadata.loader.steps.MetadataInfoLoadStep
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.superapps.MiniApp

internal class MetadataInfoMockLoadStep(context: Context,
                                        application: GenexusApplication,
                                        private val miniApp: MiniApp) : MetadataInfoLoadStep(context, application) {
    /**
     * data and optional are passed through unchanged, and the application and the mini app held by
     * this step are added.
     */
    override fun getVersionsFileObject(context: Context, application: GenexusApplication, data: String, optional: Boolean): INodeObject? {
        return MetadataLoader.getSuperAppMockDefinition(data, miniApp, application, optional)
    }
}
