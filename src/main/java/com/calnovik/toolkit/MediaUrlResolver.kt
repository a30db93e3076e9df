/*
 * Picks the base URL for media downloads: the LAN address from AppPreferences when the device
 * seems to be on the local media network, otherwise the desk server's media path. The check first
 * matches the Wi-Fi SSID, which needs a Wi-Fi permission, and falls back to an HTTP probe of the
 * LAN server only when that match fails.
 */
package com.calnovik.toolkit

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL

/** File download / image URL: LAN when on the local media Wi-Fi or the LAN server answers. */
object MediaUrlResolver {
    /** Probed under the local media address that AppPreferences holds. */
    private const val LAN_PROBE_PATH = "api/config"

    private fun localMediaUrl(context: Context): String = AppPreferences(context).localMediaUrl

    /**
     * Trailing slashes are trimmed first, so deskBaseUrl "host/" and "host" both give
     * "host/media/".
     */
    fun resolveMediaUrl(context: Context, deskBaseUrl: String): String {
        if (isLocalMediaWifi(context)) return localMediaUrl(context)
        return "${deskBaseUrl.trimEnd('/')}/media/"
    }

    /**
     * The fallback probe can block for about three seconds (1.5 s connect plus 1.5 s read), so
     * call this off the main thread.
     */
    fun isLocalMediaWifi(context: Context): Boolean {
        if (isLocalMediaSsid(currentSsid(context))) return true
        return probeLanReachable("${localMediaUrl(context).trimEnd('/')}/$LAN_PROBE_PATH")
    }

    fun isLocalMediaSsid(ssid: String?): Boolean {
        // Strip surrounding quotes, then whitespace
        val clean = ssid?.trim('"')?.trim() ?: ""
        // A null SSID becomes empty and is rejected, as is the placeholder Android returns when
        // the SSID can't be read.
        if (clean.isEmpty() || clean == "<unknown ssid>" || clean == "") return false
        val lower = clean.lowercase()
        return lower.startsWith("calnovik") || clean.startsWith("")
    }

    /**
     * Below Android Q no permission is needed, and the empty array makes hasWifiSsidPermission
     * return true.
     */
    fun requiredPermissions(): Array<String> = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
            arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        else -> emptyArray()
    }

    fun hasWifiSsidPermission(context: Context): Boolean =
        requiredPermissions().all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    @Deprecated("Use isLocalMediaWifi", ReplaceWith("isLocalMediaWifi(context)"))
    fun isCalnoVikWifi(context: Context): Boolean = isLocalMediaWifi(context)

    private fun currentSsid(context: Context): String? {
        if (!hasWifiSsidPermission(context)) return null
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        @Suppress("DEPRECATION")
        return wm.connectionInfo?.ssid?.takeIf { it != "<unknown ssid>" && it != "" }
    }

    private fun probeLanReachable(probeUrl: String): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(probeUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 1500
            conn.readTimeout = 1500
            conn.requestMethod = "GET"
            // Only a 2xx answer counts; timeouts, malformed URLs and other errors all yield false.
            conn.responseCode in 200..299
        } catch (_: Exception) {
            false
        } finally {
            conn?.disconnect()
        }
    }
}
