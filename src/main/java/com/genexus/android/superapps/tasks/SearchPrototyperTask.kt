/*
 * Searches a prototyper server for its applications and turns the reply into a
 * PrototypingApplicationCollection. The inherited search requests urlBuilder.applicationsUrl and
 * then calls parseResponse. That method reads the apps list, fetches the prototyper version once,
 * and builds one PrototypingApplication per valid item. The app URLs are taken from the same
 * UrlBuilder.
 */
package com.genexus.android.superapps.tasks

import com.genexus.android.core.base.services.Services
import com.genexus.android.core.base.services.UrlBuilder
import com.genexus.android.core.superapps.MiniAppCollection
import com.genexus.android.core.superapps.PrototypingApplication
import com.genexus.android.core.superapps.PrototypingApplicationCollection

import org.json.JSONArray
import org.json.JSONException

class SearchPrototyperTask constructor(
    private val urlBuilder: UrlBuilder
) : SearchTask(urlBuilder.applicationsUrl) {

    override fun parseResponse(response: JSONArray): MiniAppCollection? {
        // Only the first element's "apps" array is read. If it is missing, null is returned and
        // SearchTask reports INVALID_RESPONSE.
        val array = response.optJSONObject(0)
                ?.optJSONArray("apps")
                ?: return null

        val rootUrl = urlBuilder.rootUrl
        val metadataVersionUrl = urlBuilder.metadataVersionUrl
        // Fetched once before the loop and applied to every app, even when the array is empty.
        val prototyperVersion = getPrototyperVersion(metadataVersionUrl)
        val applications = PrototypingApplicationCollection()
        for (i in 0 until array.length()) {
            try {
                val item = array.getJSONObject(i)
                val appEntry = item.getString("n")
                val properties = item.getJSONObject("properties")
                val versionString = properties.getString("idAPPAndroidVersionCode")
                // Keeps only the digits, so "1.2-3" becomes "123", which parses as 123; a value
                // with no digits gives "" and then the default.
                val version = versionString.filter { it.isDigit() }

                // Prefer the prototyper version, then the app's version code, defaulting to 1.
                val app = PrototypingApplication(appEntry, prototyperVersion
                    ?: version.toIntOrNull()
                    ?: 1)

                app.name = appEntry
                app.appEntry = appEntry
                app.apiUri = rootUrl
                app.UriMaker = urlBuilder
                app.metadataRemoteUrl = urlBuilder.getApplicationMetadataUrl(app.appEntry)
                applications.add(app)
            } catch (ex: JSONException) {
                Services.Log.error("Invalid Mini App properties", ex)
            }
        }

        return applications
    }

    /**
     * Returns null when the request returns null or when "version" is missing or not numeric,
     * since optString gives "" for a missing key.
     */
    private fun getPrototyperVersion(metadataVersionUrl: String): Int? {
        return Services.HttpService
            .getJSONFromUrl(Services.Application.getMain(), metadataVersionUrl)
            ?.optString("version")
            ?.toIntOrNull()
    }
}
