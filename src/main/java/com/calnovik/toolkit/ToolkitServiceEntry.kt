/*
 * Holds one toolkit service and parses it from a JSONObject, keeping an absent id or sort order as
 * null.
 */
package com.calnovik.toolkit

import org.json.JSONObject

data class ToolkitServiceEntry(
    val serverId: Int?,
    val name: String,
    val url: String,
    val sortOrder: Int?
) {
    companion object {
        fun fromJson(json: JSONObject): ToolkitServiceEntry {
            // A missing or JSON-null id becomes null, while a present non-numeric id gives
            // optInt's 0.
            val id: Int? = if (json.has("id") && !json.isNull("id")) json.optInt("id") else null
            val name: String = json.optString("name")
            val url: String = json.optString("url")
            val sort: Int? = if (json.has("sortOrder") && !json.isNull("sortOrder")) json.optInt("sortOrder") else null
            return ToolkitServiceEntry(
                serverId = id,
                name = name,
                url = url,
                sortOrder = sort
            )
        }
    }
}
