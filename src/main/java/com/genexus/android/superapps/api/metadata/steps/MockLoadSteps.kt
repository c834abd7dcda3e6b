/*
 * Defines the load steps for a mini app's super app API mock. The per-file steps look up each
 * named definition with MetadataLoader.getSuperAppMockDefinition, passing the mini app. The steps
 * over combined metadata instead hand a MetadataFile, such as MockMetadataFile, to
 * DefinitionLoadStep, which reads the named definition from it.
 */
package com.genexus.android.superapps.api.metadata.steps

import android.content.Context
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.MetadataFile
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.metadata.loader.steps.DefinitionLoadStep
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.superapps.MiniApp

/**
 * A definition step of the mock application that reads its file from the mini app's mock files instead
 * of the standard location, as MetadataInfoMockLoadStep does for the versions file.
 */
internal open class MockLoadStep(context: Context, application: GenexusApplication, private val miniApp: MiniApp, name: String) :
    DefinitionLoadStep(context, application, name) {

    /**
     * Replaces only the lookup of the definition file. All other loading behavior comes from
     * DefinitionLoadStep, with the file name fixed by each subclass.
     */
    override fun getDefinitionFileObject(context: Context, application: GenexusApplication, name: String): INodeObject? =
        MetadataLoader.getSuperAppMockDefinition(name, miniApp, application, true)
}

/**
 * Each subclass below only fixes the file name that the step reads from the mock files.
 */
internal class ServerInfoMockLoadStep(context: Context, application: GenexusApplication, miniApp: MiniApp) :
    MockLoadStep(context, application, miniApp, "serverinfo.json")

internal class PatternSettingsMockLoadStep(context: Context, application: GenexusApplication, miniApp: MiniApp) :
    MockLoadStep(context, application, miniApp, "patternsettings.json")

internal class ThemesMockLoadStep(context: Context, application: GenexusApplication, miniApp: MiniApp) :
    MockLoadStep(context, application, miniApp, "themes.json")

internal class ResourcesMockLoadStep(context: Context, application: GenexusApplication, miniApp: MiniApp) :
    MockLoadStep(context, application, miniApp, "resources.json")

internal class DomainsMockLoadStep(context: Context, application: GenexusApplication, miniApp: MiniApp) :
    MockLoadStep(context, application, miniApp, "domains.json")

internal class DeepLinksMockLoadStep(context: Context, application: GenexusApplication, miniApp: MiniApp) :
    MockLoadStep(context, application, miniApp, "deeplinks.json")

/** Steps over the combined metadata read it from the mock metadata file. */
internal class AttributesMockLoadStep(metadataFile: MetadataFile, application: GenexusApplication) :
    DefinitionLoadStep(null, metadataFile, application, "attributes.json")

/**
 * These steps pass a null context to DefinitionLoadStep, while the entities and pattern instances
 * steps pass theirs.
 */
internal class SDTsMockLoadStep(metadataFile: MetadataFile, application: GenexusApplication) :
    DefinitionLoadStep(null, metadataFile, application, "sdts.json")

internal class ProceduresMockLoadStep(metadataFile: MetadataFile, application: GenexusApplication) :
    DefinitionLoadStep(null, metadataFile, application, "procedures.json")

internal class EntitiesMockLoadStep(context: Context, metadataFile: MetadataFile, application: GenexusApplication, miniApp: MiniApp) :
    DefinitionLoadStep(context, metadataFile, application, "entities.json")

internal class PatternInstancesMockLoadStep(context: Context, metadataFile: MetadataFile, application: GenexusApplication, miniApp: MiniApp) :
    DefinitionLoadStep(context, metadataFile, application, "patterninstances.json")
