/*
 * Reads school options and string lists out of org.json values; every read goes through optString,
 * so an absent id, name or array index yields an empty string instead of throwing.
 */
package com.calnovik.toolkit

import org.json.JSONArray
import org.json.JSONObject

/** A school that grants can name; ids are kept as strings, like the users' school id lists. */
data class JackieSchoolOption(
    val id: String,
    val name: String,
) {
    companion object {
        fun fromJson(json: JSONObject): JackieSchoolOption =
            JackieSchoolOption(id = json.optString("id"), name = json.optString("name"))
    }
}

/** A missing array reads as empty; numbers become their string form. */
fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return List(length()) { optString(it) }
}
