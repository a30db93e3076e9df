/*
 * Stores server roots, a web token and per-platform pairing credentials in one private
 * SharedPreferences file and builds request URLs from them. Getters read live values with
 * companion defaults, setters trim and apply, and baseUrl always passes through resolveProdBaseUrl
 * on read.
 */
package com.calnovik.toolkit

import android.content.Context

class AppPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("jacky_toolkit", Context.MODE_PRIVATE)

    /** 正式控制 API。 */
    var baseUrl: String
        get() = resolveProdBaseUrl(prefs.getString("baseURL", PROD_DOMAIN_BASE_URL) ?: "")
        set(value) = prefs.edit().putString("baseURL", value.trim()).apply()

    /** 前端桌面根地址：`/cursor/`、`/cursor-pc/`、`/claude/`。 */
    var deskBaseUrl: String
        get() = prefs.getString("deskBaseURL", DEFAULT_DESK_BASE_URL) ?: DEFAULT_DESK_BASE_URL
        set(value) = prefs.edit().putString("deskBaseURL", value.trim()).apply()

    /** 局域网媒体服务根地址。 */
    var localMediaUrl: String
        get() = prefs.getString("localMediaURL", DEFAULT_LOCAL_MEDIA_URL) ?: DEFAULT_LOCAL_MEDIA_URL
        set(value) = prefs.edit().putString("localMediaURL", value.trim()).apply()

    var webToken: String
        get() = prefs.getString("webToken", "") ?: ""
        set(value) = prefs.edit().putString("webToken", value.trim()).apply()

    /**
     * Trimming trailing slashes first keeps exactly one slash before the path, whether or not the
     * stored desk root ends in one.
     */
    fun cursorDeskUrl(): String = "${deskBaseUrl.trimEnd('/')}/cursor/"

    fun cursorChatUrl(): String = "${deskBaseUrl.trimEnd('/')}/cursor/chat?embed=1"

    fun cursorPcDeskUrl(): String = "${deskBaseUrl.trimEnd('/')}/cursor-pc/"

    fun claudeDeskUrl(): String = "${deskBaseUrl.trimEnd('/')}/claude/"

    /**
     * Cursor, CursorPc and Claude use the desk root; every other platform uses the production base
     * URL after resolveProdBaseUrl has run on it.
     */
    fun apiBaseUrl(platform: RemotePlatform): String =
        when (platform) {
            RemotePlatform.Cursor,
            RemotePlatform.CursorPc,
            RemotePlatform.Claude,
            -> deskBaseUrl.trim()
            else -> baseUrl.trim()
        }

    /**
     * Id and token keys embed the platform's apiPrefix, so each platform pairs and unpairs
     * independently.
     */
    fun deviceId(platform: RemotePlatform): String =
        prefs.getString(deviceIdKey(platform), "") ?: ""

    fun deviceToken(platform: RemotePlatform): String =
        prefs.getString(deviceTokenKey(platform), "") ?: ""

    /**
     * A missing key reads as empty, so a platform counts as paired only when both its id and token
     * were saved non-empty.
     */
    fun isPaired(platform: RemotePlatform): Boolean =
        deviceId(platform).isNotEmpty() && deviceToken(platform).isNotEmpty()

    /**
     * Both keys are written through one editor, so a single apply stores the id and token
     * together.
     */
    fun savePairing(platform: RemotePlatform, deviceId: String, deviceToken: String) {
        prefs.edit()
            .putString(deviceIdKey(platform), deviceId)
            .putString(deviceTokenKey(platform), deviceToken)
            .apply()
    }

    fun clearPairing(platform: RemotePlatform) {
        prefs.edit()
            .remove(deviceIdKey(platform))
            .remove(deviceTokenKey(platform))
            .apply()
    }

    /**
     * Each platform gets its own edit, removing both keys under its apiPrefix.
     */
    fun clearAllPairing() {
        RemotePlatform.entries.forEach { clearPairing(it) }
    }

    private fun deviceIdKey(platform: RemotePlatform) = "deviceId.${platform.apiPrefix}"

    private fun deviceTokenKey(platform: RemotePlatform) = "deviceToken.${platform.apiPrefix}"

    companion object {
        /** 为 true 时，App 直连服务器 IP。 */
        const val USE_TEMP_IP_API = true
        const val PROD_DOMAIN_BASE_URL = "https://prod.example"
        const val PROD_IP_BASE_URL = "http://203.0.113.20"
        const val DEFAULT_DESK_BASE_URL = "http://203.0.113.10"
        const val DEFAULT_LOCAL_MEDIA_URL = "http://192.168.31.28:8091/"

        /** 安装 iOS Beta 的页面。 */
        const val APP_INSTALL_PAGE_URL = "http://203.0.113.10/ios-beta/"

        /**
         * With USE_TEMP_IP_API on, an empty value or any URL containing the production domain
         * becomes PROD_IP_BASE_URL, so the unset default PROD_DOMAIN_BASE_URL reads back as the IP
         * URL; other URLs return trimmed, and with the flag off any trimmed input returns
         * unchanged.
         */
        fun resolveProdBaseUrl(raw: String): String {
            val trimmed = raw.trim()
            if (!USE_TEMP_IP_API) return trimmed
            if (trimmed.isEmpty()) return PROD_IP_BASE_URL
            if (trimmed.contains("prod.example")) return PROD_IP_BASE_URL
            return trimmed
        }
    }
}
