/*
 * Swaps the download step of DownloadTask so that a prototyping MiniApp fetches the compressed
 * metadata of its latest remote version. The signature, validity, compatibility and dependency
 * checks in download stay as inherited.
 */
package com.genexus.android.superapps.tasks

import android.content.Context

import com.genexus.android.core.superapps.LoadingOptions
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.PrototypingApplication

/**
 * Prototyping version of [DownloadTask] that downloads the
 * metadata of the latest remote version instead.
 */
class DownloadPrototypingTask(context: Context, loadingOptions: LoadingOptions) : DownloadTask(context, loadingOptions) {
    override fun performDownload(miniApp: MiniApp): Boolean {
        // Any other MiniApp type is rejected with IllegalArgumentException instead of falling back
        // to the regular download.
        return if (miniApp is PrototypingApplication) {
            miniApp.files.downloadCompressedMetadataTo(miniApp.latestRemoteVersion.toString())
        } else {
            throw IllegalArgumentException("This should only be called for Prototyping applications")
        }
    }

    open class Builder(context: Context) : BaseBuilder<DownloadTask>(context) {
        override fun build(): DownloadPrototypingTask {
            return DownloadPrototypingTask(context, loadingOptions)
        }
    }
}
