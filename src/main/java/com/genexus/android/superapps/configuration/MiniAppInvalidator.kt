package com.genexus.android.superapps.configuration

import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniApp
import java.util.concurrent.TimeUnit

/**
 * Drops cached mini apps, other than the one starting: those beyond the most recently used maxCount, and
 * those unused for more than maxDays. A limit of 0 is no limit.
 */
internal class MiniAppInvalidator(private val miniApp: MiniApp) {

    fun run(maxCount: Int, maxDays: Int) {
        val others = Services.SuperApps.cachedMiniApps
            .filter { it.id != miniApp.id }
            .sortedByDescending { it.preferences.lastUsed }
        val oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxDays.toLong())
        others.forEachIndexed { index, app ->
            if ((maxCount > 0 && index >= maxCount) || (maxDays > 0 && app.preferences.lastUsed < oldest)) {
                Services.Log.debug(TAG, "Removing Mini App '${app.id}'")
                app.remove()
            }
        }
    }

    companion object {
        private const val TAG = "MiniAppInvalidator"
    }
}
