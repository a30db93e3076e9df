package com.calnovik.toolkit

import org.json.JSONObject

/**
 * serverId and sortOrder are null for entries added locally and not yet saved.
 */
data class ToolkitServiceEntry(
    public final val serverId: Int?,
    public final val name: String,
    public final val url: String,
    public final val sortOrder: Int?
) {
  companion object {
    public final fun fromJson(json: JSONObject): com.calnovik.toolkit.ToolkitServiceEntry {
      // Checking has and isNull keeps an absent or JSON-null id as null instead of optInt's 0.
      val id: kotlin.Int? = if (json.has("id") && !json.isNull("id")) json.optInt("id") else null
      // A missing name or url becomes an empty string rather than throwing.
      val name: kotlin.String = json.optString("name")
      val url: kotlin.String = json.optString("url")
      val sort: kotlin.Int? = if (json.has("sortOrder") && !json.isNull("sortOrder")) json.optInt("sortOrder") else null
      return ToolkitServiceEntry(
        serverId = id,
        name = name,
        url = url,
        sortOrder = sort
      )
    }
  }
}
