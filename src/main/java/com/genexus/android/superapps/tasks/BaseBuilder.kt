package com.genexus.android.superapps.tasks

import android.content.Context
import com.genexus.android.core.superapps.LoadingOptions

/**
 * Builds a task with the given loading options; without them, every option is unset.
 */
abstract class BaseBuilder<T>(val context: Context) {
    var loadingOptions = LoadingOptions()
        private set

    fun withOptions(options: LoadingOptions): BaseBuilder<T> {
        loadingOptions = options
        return this
    }

    abstract fun build(): T
}
