/*
 * Builds a mock application for a mini app and attaches it to the registered super app API. A mock
 * descriptor from the mini app's metadata names the API mock object and an optional external
 * object, and both object types are checked. When the remote metadata version differs from the
 * stored one, the compressed mock metadata is downloaded and unzipped, and the new version is
 * saved; only then is the mock application loaded. A failed download, extraction or load logs an
 * error and returns without attaching the mock.
 */
package com.genexus.android.superapps.api.metadata

import android.content.Context
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.enums.GxObjectTypes
import com.genexus.android.core.base.metadata.loader.MetadataLoadStep
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.base.services.UrlBuilder
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.superapps.api.SuperAppsApiMock
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class SuperAppApiMockLoadStep(private val miniApp: MiniApp, private val context: Context) : MetadataLoadStep {
    override fun load() {
        val superAppApiMockFileObject = getSuperAppApiMockFileObject() ?: return
        val apiMockObjectGuid = superAppApiMockFileObject.getString(KEY_API_MOCK_NAME)
        val eoMockObjectGuid = superAppApiMockFileObject.getString(KEY_EO_MOCK_NAME)
        val apiMockObjectType = GxObjectTypes.getGxObjectTypeFromName(apiMockObjectGuid)
        val eoObjectType = GxObjectTypes.getGxObjectTypeFromName(eoMockObjectGuid)

        // The external object is optional, but when named it must have type 6, and the API mock
        // must have type 4 or 5; && binds tighter than ||, so either failure throws.
        if (!eoMockObjectGuid.isNullOrEmpty() && eoObjectType != 6.toShort() ||
            apiMockObjectType != 4.toShort() && apiMockObjectType != 5.toShort()
        ) {
            throw IllegalArgumentException("Super App API Mock object types are invalid")
        }

        val eoMockObjectName = MetadataLoader.getObjectName(eoMockObjectGuid)
        val superAppMockMainName = MetadataLoader.getObjectName(apiMockObjectGuid)

        // The mock application is built in memory, with the mock main object as both name and
        // entry and the mini app's API URI, and its definition is marked as loaded.
        val mockApplication = GenexusApplication().apply {
            name = superAppMockMainName
            appEntry = superAppMockMainName
            apiUri = miniApp.getApiUri()
            UriMaker = UrlBuilder(miniApp.getApiUri())
            definition.setLoaded(true)
        }

        val currentMockVersion = miniApp.preferences.extractedMockVersion
        // When the returned version equals the stored one, the download is skipped and the files
        // extracted earlier are reused.
        val newMockVersion = Services.HttpService.getRemoteMetadataVersion(miniApp, currentMockVersion)

        if (currentMockVersion != newMockVersion) {
            Services.Log.debug(TAG, "Downloading mock metadata for '$superAppMockMainName'")

            val mockMetadataDownloadSuccess = miniApp.files.downloadCompressedMockMetadata(superAppMockMainName)
            val mockMetadata: File? = miniApp.files.compressedMockMetadata

            if (!mockMetadataDownloadSuccess || mockMetadata == null) {
                Services.Log.error(TAG, "Mock metadata download failed for '$superAppMockMainName'")
                return
            }

            val mockMetadataExtractSuccess = extractMockMetadata(mockApplication, mockMetadata)

            // The compressed file is deleted whether or not extraction succeeded.
            miniApp.files.deleteCompressedMockMetadata()

            if (!mockMetadataExtractSuccess) {
                Services.Log.error(TAG, "Mock metadata extraction failed for '$superAppMockMainName'")
                return
            }

            // The version is stored only after a successful extraction, so any earlier failure
            // retries the download on the next load.
            miniApp.preferences.extractedMockVersion = newMockVersion
        }

        val mockApplicationLoadResult = SuperAppMockLoader(mockApplication, miniApp).loadApplication(context, null, null)

        if (!mockApplicationLoadResult.isSatisfactory) {
            // The extracted files are removed and the stored mock version cleared, so the next
            // load downloads and extracts them again.
            miniApp.files.deleteExtractedByPrefix(superAppMockMainName)
            miniApp.preferences.extractedMockVersion = 0
            Services.Log.error(TAG, "Mock metadata loading failed with result code '$mockApplicationLoadResult'")
            return
        }

        // Without a registered API the mock is not attached.
        Services.SuperApps.api?.setMock(SuperAppsApiMock(eoMockObjectName, superAppMockMainName, mockApplication))
    }

    private fun getSuperAppApiMockFileObject(): INodeObject? {
        // An entry of MyApp gives the descriptor name myapp.superappmock.
        val name = "${miniApp.appEntry?.lowercase()}.${FILE_MOCK_API}"
        return MetadataLoader.getDefinition(context, name, miniApp, true)
    }

    /**
     * Returns false when the file is absent or unzip throws IOException, and the input stream is
     * closed by use in both cases.
     */
    private fun extractMockMetadata(mockApp: GenexusApplication, mockMetadata: File?): Boolean {
        return if (mockMetadata != null && mockMetadata.exists()) {
            FileInputStream(mockMetadata).use {
                try {
                    SuperAppMockZipHelper(context, mockApp, miniApp).unzip(it)
                    true
                } catch (e: IOException) {
                    Services.Log.error(TAG, "Mock metadata file for '${mockApp.appEntry}' not found", e)
                    false
                }
            }
        } else {
            false
        }
    }

    companion object {
        private const val TAG = "SuperAppAPIMockLoader"
        private const val FILE_MOCK_API = "superappmock"
        private const val KEY_API_MOCK_NAME = "SuperAppAPIMock"
        private const val KEY_EO_MOCK_NAME = "SuperAppAPIExternalObject"
    }
}
