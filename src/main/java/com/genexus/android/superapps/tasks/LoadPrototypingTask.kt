/*
 * Makes LoadTask use DownloadPrototypingTask for its download step, passing along the same loading
 * options, so prototyping MiniApps load their latest remote metadata.
 */
package com.genexus.android.superapps.tasks

import android.content.Context

import com.genexus.android.core.superapps.LoadingOptions

/**
 * Prototyping version of [LoadTask] that downloads the
 * metadata through [DownloadPrototypingTask].
 */
class LoadPrototypingTask(context: Context, loadingOptions: LoadingOptions) : LoadTask(context, loadingOptions) {

    override fun getDownloadTask(context: Context, loadingOptions: LoadingOptions): DownloadTask {
        return DownloadPrototypingTask.Builder(context)
                .withOptions(loadingOptions)
                .build()
    }

    open class Builder(context: Context) : BaseBuilder<LoadTask>(context) {
        /**
         * The builder returns the prototyping task even though its declared type parameter is
         * LoadTask.
         */
        override fun build(): LoadPrototypingTask {
            return LoadPrototypingTask(context, loadingOptions)
        }
    }
}
