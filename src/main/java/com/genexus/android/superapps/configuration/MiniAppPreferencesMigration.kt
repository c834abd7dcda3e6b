/*
 * Copies a mini app's client storage preferences from a store named after the mini app into a
 * store with a fixed qualifier, and then removes the old store. The work runs on its own thread
 * started by run.
 */
package com.genexus.android.superapps.configuration

import android.os.Build

import com.genexus.android.core.base.services.IAppPreferences
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniApp

internal class MiniAppPreferencesMigration(private val miniApp: MiniApp) {

    fun run() {
        // The thread is started and not joined, so run returns before the copy has finished.
        Thread {
            migrateSecureClientStorage()
        }.start()
    }

    private fun migrateSecureClientStorage() {
        // For a mini app named "Shop" the old qualifier is "ShopClientStorageApi".
        val oldClientStorageApiQualifier = "${miniApp.name}ClientStorageApi"
        val newClientStorageApiQualifier = "ClientStorageApi"

        val oldPrefs: IAppPreferences = Services.Preferences.getAppPreferences(miniApp, oldClientStorageApiQualifier)
        val newPrefs: IAppPreferences = Services.Preferences.getAppPreferences(miniApp, newClientStorageApiQualifier)

        // Only Boolean, Int, Long and String values are copied, and values of any other type are
        // skipped. A key that already exists in newPrefs is overwritten.
        oldPrefs.all().forEach { (k, v) ->
            when (v) {
                is Boolean -> newPrefs.setBoolean(k, v)
                is Int -> newPrefs.setInt(k, v)
                is Long -> newPrefs.setLong(k, v)
                is String -> newPrefs.setString(k, v)
            }
        }
        // Below API 24 only the contents of the old store are cleared. From API 24 on, the whole
        // store is deleted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            oldPrefs.clear()
        } else {
            Services.Preferences.deleteAppPreferences(miniApp, oldClientStorageApiQualifier)
        }
    }
}
