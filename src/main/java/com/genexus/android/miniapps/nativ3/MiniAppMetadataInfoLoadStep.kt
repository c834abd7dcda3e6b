/*
 * Variant of the metadata info load step that works on versioning files under temporary names, so
 * a versioning file can be extracted and read without replacing the regular one. Each temporary
 * name is the original name with VERSIONING_TEMP appended.
 */
package com.genexus.android.miniapps.nativ3

import android.content.Context
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.steps.MetadataInfoLoadStep
import com.genexus.android.core.superapps.MiniApp

class MiniAppMetadataInfoLoadStep(context: Context, miniApp: MiniApp) : MetadataInfoLoadStep(context, miniApp) {

    /**
     * Points the base step at the temporary name, the same name the compatibility checker
     * extracted the file under.
     */
    override fun getExtractedFileName(originalName: String): String {
        return getExtractedTempFileName(originalName)
    }

    companion object {
        /**
         * Shared suffix: the compatibility checker's afterCheck deletes extracted files ending
         * with it, which removes the temporary copies.
         */
        const val VERSIONING_TEMP = "_versioning_temp"

        fun getVersioningFileNameWithoutPlatformSuffix(application: GenexusApplication): String {
            val fileNameWithoutExtension = MetadataInfoLoadStep.getVersioningFileNameWithoutPlatformSuffix(application)
            return getExtractedTempFileName(fileNameWithoutExtension)
        }

        fun getVersioningFileNameWithPlatformSuffix(application: GenexusApplication): String {
            val fileNameWithoutExtension = MetadataInfoLoadStep.getVersioningFileNameWithPlatformSuffix(application)
            return getExtractedTempFileName(fileNameWithoutExtension)
        }

        /**
         * Example: "versioning" becomes "versioning_versioning_temp".
         */
        fun getExtractedTempFileName(originalName: String): String {
            return originalName + VERSIONING_TEMP
        }
    }
}
