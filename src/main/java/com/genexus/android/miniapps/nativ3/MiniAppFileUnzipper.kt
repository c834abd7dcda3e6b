/*
 * Extracts entries of a zip file on disk by opening it and passing the stream to MiniAppZipHelper;
 * the shorter overloads pass null for the entry name and the extracted name.
 */
package com.genexus.android.miniapps.nativ3

import android.content.Context
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniApp
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import org.apache.commons.io.IOUtils

class MiniAppFileUnzipper(private val context: Context, private val miniApp: MiniApp) {

    fun unzip(zipFile: File): Boolean = unzip(zipFile, null)

    fun unzip(zipFile: File, fileName: String?): Boolean = unzip(zipFile, fileName, null)

    /**
     * An IOException during extraction is logged and returned as false, so the compatibility
     * checker can retry with another entry name.
     */
    fun unzip(zipFile: File, fileName: String?, extractedFileName: String?): Boolean {
        return FileInputStream(zipFile).use { input ->
            try {
                MiniAppZipHelper(context, miniApp).unzip(input, fileName, extractedFileName)
            } catch (e: IOException) {
                Services.Log.error(e)
                false
            } finally {
                IOUtils.closeQuietly(input)
            }
        }
    }
}
