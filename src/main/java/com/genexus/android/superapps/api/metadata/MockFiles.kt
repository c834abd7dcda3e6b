package com.genexus.android.superapps.api.metadata

import android.content.Context
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.MetadataFile
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.common.ZipHelper
import com.genexus.android.core.superapps.MiniApp
import java.io.FileOutputStream

/**
 * Extracts a mock application's metadata into the mini app's files, each name prefixed with the mock's
 * entry, so that the mock's files can be found and deleted by that prefix.
 */
class SuperAppMockZipHelper(context: Context, private val mockApp: GenexusApplication, private val miniApp: MiniApp) :
    ZipHelper(context, mockApp) {

    override fun getOutputStream(fileName: String): FileOutputStream =
        FileOutputStream(miniApp.files["${mockApp.appEntry}$fileName"])
}

/** The mock application's metadata, read from the mini app's files. */
class MockMetadataFile(context: Context, application: GenexusApplication, private val miniApp: MiniApp) :
    MetadataFile(context, application) {

    override fun getDefinition(name: String): INodeObject? =
        MetadataLoader.getSuperAppMockDefinition(name, miniApp, application, true)
}
