/*
 * Fetches a JSON array of mini apps from a service URL and reports it as a MiniAppCollection
 * through onSuccess or onFailure. search validates the URL and sends super app identification
 * headers. It then passes the array to parseResponse, which subclasses override for other reply
 * formats.
 */
package com.genexus.android.superapps.tasks

import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniAppCollection
import com.genexus.android.core.superapps.errors.SearchError
import com.genexus.android.core.tasking.Task

import java.net.URI
import java.util.HashMap
import java.util.LinkedHashMap

import org.json.JSONArray

open class SearchTask constructor(
    private val serviceUrl: URI
) : Task<MiniAppCollection, SearchError>("MiniAppSearching") {

    /**
     * URI.create throws IllegalArgumentException for a malformed string, before any task runs.
     */
    constructor(url: String) : this(URI.create(url))

    fun search(): Task<MiniAppCollection, SearchError> {
        execute {
            // Url might be null or empty
            if (!serviceUrl.isAbsolute || serviceUrl.host.isNullOrEmpty()) {
                return@execute onFailure(SearchError.INVALID_REQUEST)
            }

            // The super app id and version come from the global settings on every search.
            val headers = getSuperAppHeaders(Services.SuperApps.settings.getId(), Services.SuperApps.settings.getVersion())
            val response = Services.HttpService.getJSONArrayFromUrl(
                Services.Application.getMain(),
                serviceUrl.toString(),
                headers
            ) ?: return@execute onFailure(SearchError.INVALID_RESPONSE)

            // A null parse result is treated the same as a null HTTP reply: INVALID_RESPONSE.
            val collection = parseResponse(response)
            if (collection != null) onSuccess(collection)
            else onFailure(SearchError.INVALID_RESPONSE)
        }
        return this
    }

    private fun getSuperAppHeaders(superAppId: String, superAppVersion: Int): HashMap<String, String?> {
        // LinkedHashMap keeps the headers in insertion order.
        val headers = LinkedHashMap<String, String?>()
        headers["SuperAppId"] = superAppId
        headers["VersionId"] = superAppVersion.toString()
        headers["PlatformId"] = PLATFORM_ANDROID

        return headers
    }

    protected open fun parseResponse(response: JSONArray): MiniAppCollection? {
        return MiniAppCollection.fromJSONArray(response, true)
    }

    companion object {
        private const val PLATFORM_ANDROID = "ANDR"
    }
}
