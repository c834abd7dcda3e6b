/*
 * Zip helper that writes each extracted entry to the file of that name in the mini app's own file
 * storage (miniApp.files).
 */
package com.genexus.android.miniapps.nativ3

import android.content.Context
import com.genexus.android.core.common.ZipHelper
import com.genexus.android.core.superapps.MiniApp
import java.io.FileOutputStream

class MiniAppZipHelper(context: Context, private val miniApp: MiniApp) : ZipHelper(context, miniApp) {

    override fun getOutputStream(fileName: String): FileOutputStream {
        return FileOutputStream(miniApp.files[fileName])
    }
}
