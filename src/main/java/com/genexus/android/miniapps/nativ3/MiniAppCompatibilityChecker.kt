package com.genexus.android.miniapps.nativ3

import android.content.Context
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.ApplicationCompatibilityChecker
import com.genexus.android.core.base.metadata.loader.LoadResult
import com.genexus.android.core.base.metadata.loader.steps.MetadataInfoLoadStep
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniApp.Type

/**
 * Compatibility checker for Mini Apps. Web Mini Apps skip the metadata schema check, and native
 * ones extract their versioning file first.
 */
class MiniAppCompatibilityChecker(context: Context) : ApplicationCompatibilityChecker(context) {

    override fun beforeCheck(application: GenexusApplication): Boolean {
        val miniApp = application.asMiniApp()

        if (miniApp.type == Type.Web) {
            return true
        }

        // The metadata version is already known, no need to extract the versioning file again
        if (miniApp.definition.metadataVersion != null) {
            return true
        }

        // Without compressed metadata no versioning file can be read, so the check cannot proceed
        // and fails.
        val metadataFile = miniApp.files.compressedMetadata ?: return false

        val versioningFileName = MetadataInfoLoadStep.getVersioningFileNameWithoutPlatformSuffix(miniApp)
        val versioningFilePlatformName = MetadataInfoLoadStep.getVersioningFileNameWithPlatformSuffix(miniApp)
        // Temp names end in VERSIONING_TEMP, so afterCheck can delete every extracted copy by that
        // suffix.
        val versioningFileNameTemp = MiniAppMetadataInfoLoadStep.getVersioningFileNameWithoutPlatformSuffix(miniApp)
        val versioningFilePlatformNameTemp = MiniAppMetadataInfoLoadStep.getVersioningFileNameWithPlatformSuffix(miniApp)
        val miniAppFileUnzipper = MiniAppFileUnzipper(context, miniApp)

        // First search for the platform specific versioning file, extracted with a temporary file name to verify its version
        if (!miniAppFileUnzipper.unzip(metadataFile, versioningFilePlatformName, versioningFilePlatformNameTemp)) {
            // That version doesn't exist, lets try again looking for the generic versioning file name
            if (!miniAppFileUnzipper.unzip(metadataFile, versioningFileName, versioningFileNameTemp)) {
                // No versioning file found, unable to check metadata version
                Services.Log.error("Versioning file for Mini App '${miniApp.id}' entry '${miniApp.getAppEntry()}' not found, cannot check metadata schema version")
                return false
            }
        }

        // Try loading the version into MiniApp class
        MiniAppMetadataInfoLoadStep(context, miniApp).load()

        return true
    }

    override fun checkApplication(application: GenexusApplication): LoadResult {
        val miniApp = application.asMiniApp()

        if (miniApp.type == Type.Web) {
            return LoadResult.result(LoadResult.RESULT_OK)
        }

        return super.checkApplication(application)
    }

    override fun afterCheck(application: GenexusApplication) {
        val localFiles = application.asMiniApp().files
        // Removes the temporary versioning files extracted in beforeCheck, so no other extracted
        // file may end in this suffix.
        localFiles.deleteExtractedBySuffix(MiniAppMetadataInfoLoadStep.VERSIONING_TEMP)
    }
}
