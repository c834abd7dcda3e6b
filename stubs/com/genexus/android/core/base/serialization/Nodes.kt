// Stand-in for the host runtime's metadata nodes, over org.json.
package com.genexus.android.core.base.serialization

import org.json.JSONArray
import org.json.JSONObject

class INodeObject(private val json: JSONObject) {
    fun getNode(name: String) = json.optJSONObject(name)?.let { INodeObject(it) }
    fun getCollection(name: String) = json.optJSONArray(name)?.let { INodeCollection(it) }
    /** A single object counts as a collection of one. */
    fun optCollection(name: String) = getCollection(name)
        ?: INodeCollection(json.optJSONObject(name)?.let { JSONArray().put(it) } ?: JSONArray())
    fun getString(name: String): String? = if (json.has(name)) json.optString(name) else null
    fun optString(name: String): String = json.optString(name)
    fun optInt(name: String) = json.optInt(name)
}

class INodeCollection(private val array: JSONArray) : Iterable<INodeObject> {
    fun length() = array.length()
    override fun iterator() = (0 until array.length()).map { INodeObject(array.getJSONObject(it)) }.iterator()
}
