/*
 * Holds one managed user parsed from a JSON object and derives display strings from it. fromJson
 * maps absent or blank string fields to null and list fields through toStringList, and the derived
 * properties are recomputed from those fields on every access.
 */
package com.calnovik.toolkit

import org.json.JSONObject

data class JackieManagedUser(
    val id: Int,
    val username: String?,
    val nickname: String?,
    val email: String?,
    val openId: String?,
    val phone: String?,
    val registeredSchools: List<String>,
    val registeredSchoolIds: List<String>,
    val isSuperAdmin: Boolean,
    val adminSchoolIds: List<String>,
    val teacherSchoolIds: List<String>,
    val createdAt: String?,
) {
    /**
     * Tries a nickname outside the placeholder set, then a username passing the prefix check, then
     * any non-empty nickname or username, and returns null when both are blank.
     */
    val displayName: String?
        get() {
            val nick = nickname.orEmpty().trim()
            val name = username.orEmpty().trim()
            val placeholders = setOf("", "")
            if (nick.isNotEmpty() && nick !in placeholders) return nick
            if (name.isNotEmpty() && !name.startsWith("")) return name
            if (nick.isNotEmpty()) return nick
            if (name.isNotEmpty()) return name
            return null
        }

    /**
     * Returns the first non-blank contact in the order phone, openId, email, or null when none is
     * set.
     */
    val identityLine: String?
        get() {
            val phoneValue = phone.orEmpty().trim()
            if (phoneValue.isNotEmpty()) return phoneValue
            val weixin = openId.orEmpty().trim()
            if (weixin.isNotEmpty()) return weixin
            val mail = email.orEmpty().trim()
            return mail.takeIf { it.isNotEmpty() }
        }

    val schoolsLine: String
        get() {
            // Blank names are dropped before joining, so a list holding only blanks takes the
            // empty branch.
            val names = registeredSchools.map { it.trim() }.filter { it.isNotEmpty() }
            return if (names.isEmpty()) "" else names.joinToString("")
        }

    /**
     * A non-super-admin with two admin ids and no teacher ids yields just "2", since each role
     * adds one part and the id counts are rendered as numbers.
     */
    val roleSummary: String
        get() {
            val parts = mutableListOf<String>()
            if (isSuperAdmin) parts += ""
            if (adminSchoolIds.isNotEmpty()) parts += "${adminSchoolIds.size}"
            if (teacherSchoolIds.isNotEmpty()) parts += "${teacherSchoolIds.size}"
            return parts.joinToString("")
        }

    companion object {
        /**
         * optInt and optBoolean give 0 and false for absent keys, and the empty string optString
         * returns is turned into null by takeIf.
         */
        fun fromJson(json: JSONObject): JackieManagedUser {
            return JackieManagedUser(
                id = json.optInt("id"),
                username = json.optString("username").takeIf { it.isNotBlank() },
                nickname = json.optString("nickname").takeIf { it.isNotBlank() },
                email = json.optString("email").takeIf { it.isNotBlank() },
                openId = json.optString("openId").takeIf { it.isNotBlank() },
                phone = json.optString("phone").takeIf { it.isNotBlank() },
                registeredSchools = json.optJSONArray("registeredSchools").toStringList(),
                registeredSchoolIds = json.optJSONArray("registeredSchoolIds").toStringList(),
                isSuperAdmin = json.optBoolean("isSuperAdmin"),
                adminSchoolIds = json.optJSONArray("adminSchoolIds").toStringList(),
                teacherSchoolIds = json.optJSONArray("teacherSchoolIds").toStringList(),
                createdAt = json.optString("createdAt").takeIf { it.isNotBlank() },
            )
        }
    }
}
