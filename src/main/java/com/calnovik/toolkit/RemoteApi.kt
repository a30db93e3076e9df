/*
 * Wraps the app's HTTP calls to a remote task service and to a toolkit admin API, running each
 * call on the IO dispatcher. Task operations go through request, which builds the URL from the
 * platform's API base URL and apiPrefix and adds the stored bearer web token. Device-authenticated
 * calls also add the paired device id and token. Admin calls go through requestRoot against the
 * shared baseUrl, while the two upload methods build multipart bodies themselves. submitTask pairs
 * the device first when needed, and pairDevice stores the returned credentials in prefs for later
 * requests.
 */
package com.calnovik.toolkit

import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no state of its own; every call reads the token, URLs and pairing from prefs when it runs,
 * so settings changes apply on the next call.
 */
class RemoteApi(private val prefs: AppPreferences) {
    suspend fun fetchTaskPage(
        platform: RemotePlatform,
        limit: Int = 10,
        offset: Int = 0,
    ): TaskPage = withContext(Dispatchers.IO) {
        // Sent without device headers, so listing works before pairing, but it still needs a
        // non-empty web token.
        val response = request(platform, "/tasks?limit=$limit&offset=$offset", "GET", null, includeDeviceAuth = false)
        val root = JSONObject(response)
        // optJSONArray yields null when "tasks" is absent, and parseTasks turns that into an empty
        // list.
        val tasks = parseTasks(root.optJSONArray("tasks"))
        // Uses the server's hasMore flag when present; otherwise it guesses from a full page. With
        // limit 10, ten tasks give true and seven give false, so a last page of exactly ten
        // reports true and the next fetch comes back empty.
        val hasMore = if (root.has("hasMore")) root.optBoolean("hasMore") else tasks.size >= limit
        TaskPage(tasks, hasMore)
    }

    suspend fun submitTask(
        platform: RemotePlatform,
        title: String,
        project: ProjectTarget,
        imageUrls: List<String> = emptyList(),
        queueJump: Boolean = false,
    ): RemoteTask = withContext(Dispatchers.IO) {
        // Pairs lazily because the POST below sends device headers, and request raises its
        // unpaired error before connecting when the platform is not paired.
        if (!prefs.isPaired(platform)) {
            pairDevice(platform)
        }
        // The trimmed title is reused as both title and prompt.
        val cleanTitle = title.trim()
        val images = JSONArray()
        imageUrls.forEach { images.put(it) }
        // The title and project fields appear both at top level and inside payload; change both
        // copies together.
        val body = JSONObject()
            .put("title", cleanTitle)
            .put("projectId", project.projectId)
            .put("projectIds", JSONArray(project.projectIds))
            .put(
                "payload",
                JSONObject()
                    .put("prompt", cleanTitle)
                    .put("title", cleanTitle)
                    .put("images", images)
                    .put("projectId", project.projectId)
                    .put("projectIds", JSONArray(project.projectIds)),
            )
        // queueJump is only written when true, so false leaves the key out.
        if (queueJump) body.put("queueJump", true)
        val response = request(platform, "/tasks", "POST", body, includeDeviceAuth = true)
        // getJSONObject throws JSONException if the response has no "task" object.
        RemoteTask.fromJson(JSONObject(response).getJSONObject("task"))
    }

    /**
     * Bypasses request, so no device headers are sent, and it waits up to 60 s instead of 20 s. It
     * returns the url field of the JSON reply.
     */
    suspend fun uploadAttachment(platform: RemotePlatform, imageBytes: ByteArray): String = withContext(Dispatchers.IO) {
        val token = prefs.webToken.trim()
        require(token.isNotEmpty()) { "" }
        val baseUrl = prefs.apiBaseUrl(platform).trimEnd(*charArrayOf())
        val url = URL("$baseUrl/api/${platform.apiPrefix}/upload/attachment")
        // A random boundary makes it unlikely that the marker occurs inside the image bytes.
        val boundary = "Boundary-${UUID.randomUUID()}"
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 60_000
            readTimeout = 60_000
            doOutput = true
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        // One part is written in this order: boundary line, headers, blank line, raw bytes, then
        // CRLF and the closing boundary ending in --. That CRLF belongs to the delimiter, not to
        // the file.
        DataOutputStream(conn.outputStream).use { dos ->
            dos.writeBytes("--$boundary\r\n")
            // The filename and content type are fixed, whatever the bytes hold.
            dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"attachment.jpg\"\r\n")
            dos.writeBytes("Content-Type: image/jpeg\r\n\r\n")
            dos.write(imageBytes)
            dos.writeBytes("\r\n--$boundary--\r\n")
            dos.flush()
        }
        // Reading responseCode after the stream is closed completes the request and blocks until
        // the reply arrives.
        val status = conn.responseCode
        // errorStream can be null on an error status; the safe calls then give empty text.
        val stream = if (status >= 400) conn.errorStream else conn.inputStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        conn.disconnect()
        if (status >= 400) {
            // Prefers the JSON "message" field and falls back to the raw body. runCatching absorbs
            // the exception JSONObject throws on a non-JSON body.
            val message = runCatching { JSONObject(text).optString("message") }.getOrNull().orEmpty().ifBlank { text.ifBlank { "" } }
            throw IllegalStateException("HTTP $status: $message")
        }
        // A successful body must be JSON, or JSONObject throws JSONException.
        val root = JSONObject(text)
        // optString returns "" for a missing key, so both a missing and a blank url reach the
        // throw; otherwise ifBlank returns the url itself.
        root.optString("url").ifBlank {
            throw IllegalArgumentException("上传响应缺少 URL")
        }
    }

    /**
     * Same flow as uploadAttachment, but it posts to upload/file with the caller's filename and a
     * generic octet-stream type.
     */
    suspend fun uploadFile(platform: RemotePlatform, fileBytes: ByteArray, filename: String): String = withContext(Dispatchers.IO) {
        val token = prefs.webToken.trim()
        require(token.isNotEmpty()) { "" }
        val baseUrl = prefs.apiBaseUrl(platform).trimEnd(*charArrayOf())
        val url = URL("$baseUrl/api/${platform.apiPrefix}/upload/file")
        val boundary = "Boundary-${UUID.randomUUID()}"
        // A blank filename falls back to a fixed default name.
        val safeName = filename.ifBlank { "attachment.bin" }
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 60_000
            readTimeout = 60_000
            doOutput = true
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        DataOutputStream(conn.outputStream).use { dos ->
            dos.writeBytes("--$boundary\r\n")
            // writeBytes keeps only the low byte of each char, so this header uses toByteArray
            // (UTF-8) to keep non-ASCII filenames intact.
            dos.write("Content-Disposition: form-data; name=\"file\"; filename=\"$safeName\"\r\n".toByteArray())
            dos.writeBytes("Content-Type: application/octet-stream\r\n\r\n")
            dos.write(fileBytes)
            dos.writeBytes("\r\n--$boundary--\r\n")
            dos.flush()
        }
        val status = conn.responseCode
        val stream = if (status >= 400) conn.errorStream else conn.inputStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        conn.disconnect()
        if (status >= 400) {
            val message = runCatching { JSONObject(text).optString("message") }.getOrNull().orEmpty().ifBlank { text.ifBlank { "" } }
            throw IllegalStateException("HTTP $status: $message")
        }
        val root = JSONObject(text)
        root.optString("url").ifBlank {
            throw IllegalArgumentException("上传响应缺少 URL")
        }
    }

    suspend fun retryTask(platform: RemotePlatform, taskId: String): RemoteTask = withContext(Dispatchers.IO) {
        // An empty JSON object is still sent as the body, so "{}" goes out with doOutput set.
        val response = request(platform, "/tasks/$taskId/retry", "POST", JSONObject(), includeDeviceAuth = false)
        RemoteTask.fromJson(JSONObject(response).getJSONObject("task"))
    }

    suspend fun updateTask(
        platform: RemotePlatform,
        taskId: String,
        title: String,
        project: ProjectTarget,
        imageUrls: List<String>,
    ): RemoteTask = withContext(Dispatchers.IO) {
        val cleanTitle = title.trim()
        val images = JSONArray()
        imageUrls.forEach { images.put(it) }
        // Unlike submitTask, prompt and images are also sent at top level. The same images array
        // is placed twice and serializes the same in both spots.
        val body = JSONObject()
            .put("title", cleanTitle)
            .put("prompt", cleanTitle)
            .put("projectId", project.projectId)
            .put("projectIds", JSONArray(project.projectIds))
            .put("images", images)
            .put(
                "payload",
                JSONObject()
                    .put("prompt", cleanTitle)
                    .put("title", cleanTitle)
                    .put("projectId", project.projectId)
                    .put("projectIds", JSONArray(project.projectIds))
                    .put("images", images),
            )
        // Sent without device headers, so editing does not require pairing.
        val response = request(platform, "/tasks/$taskId/update", "POST", body, includeDeviceAuth = false)
        RemoteTask.fromJson(JSONObject(response).getJSONObject("task"))
    }

    suspend fun pauseTask(platform: RemotePlatform, taskId: String): RemoteTask = withContext(Dispatchers.IO) {
        val response = request(platform, "/tasks/$taskId/pause", "POST", JSONObject(), includeDeviceAuth = false)
        RemoteTask.fromJson(JSONObject(response).getJSONObject("task"))
    }

    /**
     * Returns the raw response text without parsing it.
     */
    suspend fun setTaskVerified(platform: RemotePlatform, taskId: String, verified: Boolean): String = withContext(Dispatchers.IO) {
        request(
            platform,
            "/tasks/$taskId/verify",
            "POST",
            JSONObject().put("verified", verified),
            includeDeviceAuth = false,
        )
    }

    suspend fun pairDevice(platform: RemotePlatform, name: String = "Jacky Android") {
        withContext(Dispatchers.IO) {
            // Sent without device headers, since the credentials do not exist yet; rotate is
            // always true.
            val response = request(
                platform,
                "/device/pair",
                "POST",
                JSONObject().put("name", name).put("rotate", true),
                includeDeviceAuth = false,
            )
            // getJSONObject throws if "device" is missing, before anything is saved to prefs.
            val device = JSONObject(response).getJSONObject("device")
            prefs.savePairing(platform, device.getString(""), device.getString("deviceToken"))
        }
    }

    /**
     * Uses requestRoot, so the path hangs off prefs.baseUrl with no platform prefix. A missing
     * "services" array gives an empty list.
     */
    suspend fun fetchToolkitServices(): List<ToolkitServiceEntry> = withContext(Dispatchers.IO) {
        val response = requestRoot("/api/jacky-toolkit/services", "GET")
        val arr = JSONObject(response).optJSONArray("services") ?: JSONArray()
        buildList {
            for (i in 0 until arr.length()) {
                add(ToolkitServiceEntry.fromJson(arr.getJSONObject(i)))
            }
        }
    }

    /**
     * Only name and url are sent for each entry. The result is the list as the server returns it,
     * so callers should use it rather than their input.
     */
    suspend fun saveToolkitServices(services: List<ToolkitServiceEntry>): List<ToolkitServiceEntry> = withContext(Dispatchers.IO) {
        val arr = JSONArray()
        services.forEach {
            arr.put(JSONObject().put("name", it.name).put("url", it.url))
        }
        val response = requestRoot("/api/jacky-toolkit/services", "PUT", JSONObject().put("services", arr))
        val root = JSONObject(response)
        val nextArr = root.optJSONArray("services") ?: JSONArray()
        buildList {
            for (i in 0 until nextArr.length()) {
                add(ToolkitServiceEntry.fromJson(nextArr.getJSONObject(i)))
            }
        }
    }

    suspend fun fetchJackieUsers(query: String = "", limit: Int = 300): List<JackieManagedUser> = withContext(Dispatchers.IO) {
        // The query is trimmed and URL-encoded as UTF-8; a blank query encodes to an empty string
        // and takes the limit-only path.
        val encodedQuery = URLEncoder.encode(query.trim(), Charsets.UTF_8.name())
        val path = if (encodedQuery.isBlank()) {
            "/api/jacky-toolkit/users?limit=$limit"
        } else {
            "/api/jacky-toolkit/users?limit=$limit" + "" + encodedQuery
        }
        val response = requestRoot(path, "GET")
        val arr = JSONObject(response).optJSONArray("users") ?: JSONArray()
        buildList {
            for (i in 0 until arr.length()) {
                add(JackieManagedUser.fromJson(arr.getJSONObject(i)))
            }
        }
    }

    suspend fun fetchJackieSchools(): List<JackieSchoolOption> = withContext(Dispatchers.IO) {
        val response = requestRoot("/api/jacky-toolkit/schools", "GET")
        val arr = JSONObject(response).optJSONArray("schools") ?: JSONArray()
        buildList {
            for (i in 0 until arr.length()) {
                add(JackieSchoolOption.fromJson(arr.getJSONObject(i)))
            }
        }
    }

    suspend fun updateJackieUserGrants(
        userId: Int,
        isSuperAdmin: Boolean,
        adminSchoolIds: List<String>,
        teacherSchoolIds: List<String>,
    ): JackieManagedUser = withContext(Dispatchers.IO) {
        // The three grant values are sent in full with PUT, replacing the user's grants rather
        // than merging them.
        val response = requestRoot(
            "/api/jacky-toolkit/users/$userId/grants",
            "PUT",
            JSONObject()
                .put("isSuperAdmin", isSuperAdmin)
                .put("adminSchoolIds", JSONArray(adminSchoolIds))
                .put("teacherSchoolIds", JSONArray(teacherSchoolIds)),
        )
        JackieManagedUser.fromJson(JSONObject(response).getJSONObject("user"))
    }

    /**
     * Same exchange as request, but against prefs.baseUrl with no platform prefix and no device
     * headers. Failures throw IllegalStateException through error().
     */
    private fun requestRoot(
        path: String,
        method: String,
        body: JSONObject? = null,
    ): String {
        val token = prefs.webToken.trim()
        require(token.isNotEmpty()) { "" }
        val baseUrl = prefs.baseUrl.trimEnd(*charArrayOf())
        val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 20_000
            readTimeout = 20_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }
        // doOutput is set only when a body exists, because on HttpURLConnection it turns a GET
        // into a POST.
        body?.let { json ->
            connection.doOutput = true
            connection.outputStream.bufferedWriter().use { writer -> writer.write(json.toString()) }
        }
        val status = connection.responseCode
        val stream = if (status >= 400) connection.errorStream else connection.inputStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        connection.disconnect()
        // Status 400 and above count as failure; a 3xx that is not followed is returned as success
        // text.
        if (status >= 400) {
            val message = runCatching { JSONObject(text).optString("message") }.getOrNull().orEmpty().ifBlank { text.ifBlank { "" } }
            error("HTTP $status: $message")
        }
        return text
    }

    /**
     * A null array gives an empty list; any entry that is not an object makes getJSONObject throw.
     */
    private fun parseTasks(array: JSONArray?): List<RemoteTask> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                add(RemoteTask.fromJson(array.getJSONObject(index)))
            }
        }
    }

    private fun request(
        platform: RemotePlatform,
        path: String,
        method: String,
        body: JSONObject?,
        includeDeviceAuth: Boolean,
    ): String {
        val token = prefs.webToken.trim()
        require(token.isNotEmpty()) { "" }
        // The pairing check runs before any connection is opened, so unpaired device calls fail
        // without touching the network.
        if (includeDeviceAuth && !prefs.isPaired(platform)) error("请先在设置页完成设备配对")
        val baseUrl = prefs.apiBaseUrl(platform).trimEnd(*charArrayOf())
        val connection = (URL("$baseUrl/api/${platform.apiPrefix}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 20_000
            readTimeout = 20_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            // The same device id and token go out under three header-name pairs, so all three
            // always carry identical values.
            if (includeDeviceAuth) {
                setRequestProperty("x-cursor-device-id", prefs.deviceId(platform))
                setRequestProperty("x-cursor-device-token", prefs.deviceToken(platform))
                setRequestProperty("x-claude-device-id", prefs.deviceId(platform))
                setRequestProperty("x-claude-device-token", prefs.deviceToken(platform))
                setRequestProperty("x-codex-device-id", prefs.deviceId(platform))
                setRequestProperty("x-codex-device-token", prefs.deviceToken(platform))
            }
        }
        body?.let { json ->
            connection.doOutput = true
            connection.outputStream.bufferedWriter().use { writer -> writer.write(json.toString()) }
        }
        val status = connection.responseCode
        val stream = if (status >= 400) connection.errorStream else connection.inputStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // The connection is dropped only after the body has been read in full.
        connection.disconnect()
        if (status >= 400) {
            val message = runCatching { JSONObject(text).optString("message") }.getOrNull().orEmpty().ifBlank { text.ifBlank { "" } }
            error("HTTP $status: $message")
        }
        return text
    }
}
