/*
 * Loads a GeneXus application's metadata from the files bundled inside a MiniApp by overriding the
 * hooks of ApplicationLoader. loadApplication drives the load: main object properties, then
 * metadata, then main initialization. During that work the base loader calls back into
 * getPropertiesFileObject, getMetadataFile and getMetadataLoadSteps, and each of them resolves
 * content through the same miniApp.
 */
package com.genexus.android.superapps.api.metadata

import android.content.Context

import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.ApplicationLoader
import com.genexus.android.core.base.metadata.loader.LoadResult
import com.genexus.android.core.base.metadata.loader.MetadataFile
import com.genexus.android.core.base.metadata.loader.MetadataLoadStep
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.superapps.api.metadata.steps.AttributesMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.DeepLinksMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.DomainsMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.EntitiesMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.MetadataInfoMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.PatternInstancesMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.PatternSettingsMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.ProceduresMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.ResourcesMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.SDTsMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.ServerInfoMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.ThemesMockLoadStep

import java.util.Locale

/**
 * mockApp is handed to the base loader and is also the application that loadApplication passes to
 * each loading call.
 */
internal class SuperAppMockLoader(
    private val mockApp: GenexusApplication,
    private val miniApp: MiniApp
) : ApplicationLoader(mockApp) {

    /**
     * The three calls run in this order and none of their results is checked, so RESULT_OK is
     * returned whenever none of them throws.
     */
    override fun loadApplication(): LoadResult {
        loadMainObjectProperties(appContext, mockApp)
        loadMetadata(appContext, mockApp)
        initializeMain()
        return LoadResult.result(LoadResult.RESULT_OK)
    }

    override fun getPropertiesFileObject(
        context: Context,
        application: GenexusApplication,
        key: String
    ): INodeObject? {
        // The name is appEntry, then appEntry lowercased with the root locale, then key; for
        // example appEntry "Demo" and key "X" give "DemodemoX". A null appEntry becomes the text
        // null in both places.
        val dataFile = "${application.appEntry}${application.appEntry?.lowercase(Locale.ROOT)}$key"

        // A name missing from miniApp.files yields null, and that null is passed on unchanged.
        val miniAppFile = miniApp.files[dataFile]
        return MetadataLoader.getLocalFileDefinition(miniAppFile, false)
    }

    override fun getMetadataFile(context: Context, application: GenexusApplication): MetadataFile {
        // Builds a new MockMetadataFile on each call, reading from the same miniApp.
        return MockMetadataFile(context, application, miniApp)
    }

    override fun getMetadataLoadSteps(
        context: Context,
        application: GenexusApplication,
        metadataFile: MetadataFile
    ): MutableList<out MetadataLoadStep> {
        // The steps are listed in this order. The attributes, SDTs and procedures steps get only
        // metadataFile and application. The others also get miniApp, and the entities and pattern
        // instances steps get metadataFile as well.
        return mutableListOf(
            MetadataInfoMockLoadStep(context, application, miniApp),
            ServerInfoMockLoadStep(context, application, miniApp),
            PatternSettingsMockLoadStep(context, application, miniApp),
            ThemesMockLoadStep(context, application, miniApp),
            ResourcesMockLoadStep(context, application, miniApp),
            DomainsMockLoadStep(context, application, miniApp),
            AttributesMockLoadStep(metadataFile, application),
            SDTsMockLoadStep(metadataFile, application),
            EntitiesMockLoadStep(context, metadataFile, application, miniApp),
            PatternInstancesMockLoadStep(context, metadataFile, application, miniApp),
            ProceduresMockLoadStep(metadataFile, application),
            DeepLinksMockLoadStep(context, application, miniApp),
            SuperAppApiForMockLoadStep(context, application, miniApp)
        )
    }
}
