/*
 * Turns one task entry from a JSON object into an immutable value and formats its fields for list
 * and detail views. fromJson reads top-level fields first and falls back to the nested payload and
 * result objects, turning blank strings into null. The getters and localized methods then build
 * display text from those fields. imageUrls merges the payload image paths with upload links found
 * in the prompt text, resolving relative paths against a base URL. withVerified returns a changed
 * copy and leaves the original as it was.
 */
package com.calnovik.toolkit

import java.time.Duration
import java.time.Instant
import org.json.JSONObject

/**
 * app 下载的远程任务条目。
 */
data class RemoteTask(
    val id: String,
    val title: String,
    val status: String,
    val progress: Int,
    /** 用户下发的提示词 (payload.prompt / promptText) */
    val promptText: String?,
    /** 任务关联的 id 列表 */
    val projectIds: List<String>?,
    /** 反馈（result.feedbackText 等） */
    val feedbackText: String?,
    val error: String?,
    val priority: Int?,
    val claimedBy: String?,
    val createdAt: String?,
    val updatedAt: String?,
    /** 是否已验证 */
    val verified: Boolean?,
    /** 任务描述图片路径（相对或绝对 URL），来自 payload.images / payload.attachments */
    val imagePaths: List<String>,
) {
    /** 列表/详情可显示的正文（优先提示词） */
    val displayPrompt: String
        get() = promptText?.takeIf { it.isNotBlank() } ?: title

    /**
     * Known status codes map to Chinese labels, and any other code is shown as it is.
     */
    val statusLabel: String
        get() = when (status) {
            "queued" -> "排队中"
            "running" -> "执行中"
            "paused" -> "已暂停"
            "done" -> "已完成"
            "failed" -> "失败"
            else -> status
        }

    fun matchesSearch(query: String): Boolean {
        // A query made only of whitespace trims to empty, so it matches every task.
        val q = query.trim()
        if (q.isEmpty()) return true
        // Each check is a case-insensitive substring test, and a null feedbackText counts as no
        // match.
        return title.contains(q, ignoreCase = true) ||
            displayPrompt.contains(q, ignoreCase = true) ||
            feedbackText?.contains(q, ignoreCase = true) == true ||
            id.contains(q, ignoreCase = true)
    }

    /** 解析后的图片 URL（相对路径会补上 baseUrl），含提示词中的附件链接 */
    fun imageUrls(baseUrl: String): List<String> {
        val root = baseUrl.trimEnd('/')
        val fromPayload = imagePaths.mapNotNull { path ->
            normalizeImagePath(path, root)
        }
        // Scans displayPrompt, which falls back to title when the prompt is blank, for absolute or
        // root-relative upload links.
        val fromPrompt = REGEX_UPLOAD.findAll(displayPrompt).mapNotNull { m ->
            normalizeImagePath(m.value, root)
        }.toList()
        // Payload paths come first, and distinct drops a link that appears in both sources while
        // keeping its first position.
        return (fromPayload + fromPrompt).distinct()
    }

    fun withVerified(value: Boolean): RemoteTask = copy(verified = value)

    val isVerified: Boolean
        get() = verified == true

    /** 列表与详情里显示的编号 */
    val displayId: String
        get() = "#$id"

    fun localizedSource(platform: RemotePlatform): String = platform.title

    /**
     * fromJson stores an empty id list as null, so a task with no ids shows "-".
     */
    fun localizedProject(): String = projectIds?.joinToString(", ") ?: "-"

    fun localizedCreatedAt(platform: RemotePlatform): String = createdAt ?: "-"

    fun localizedEstimated(): String = "$progress%"

    /** createdAt → updatedAt; "-" when either is missing or not an ISO-8601 instant. */
    fun localizedDuration(): String {
        // A missing or unparseable timestamp on either side yields "-" instead of throwing.
        val start = createdAt?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return "-"
        val end = updatedAt?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return "-"
        // An end before the start is clamped to zero, and 125 seconds formats as "2分5秒" while 45
        // gives "45秒".
        val seconds = Duration.between(start, end).seconds.coerceAtLeast(0)
        return if (seconds < 60) "${seconds}秒" else "${seconds / 60}分${seconds % 60}秒"
    }

    /** 仅 queued / paused 允许编辑内容 */
    val canEditContent: Boolean
        get() = status == "queued" || status == "paused"

    companion object {
        fun fromJson(obj: JSONObject): RemoteTask {
            val payload = obj.optJSONObject("payload")
            // Entries from "images" are collected before "attachments", blank entries are skipped,
            // and order is kept.
            val images = buildList {
                val imgs = payload?.optJSONArray("images")
                if (imgs != null) {
                    for (i in 0 until imgs.length()) {
                        imgs.optString(i).takeIf { it.isNotBlank() }?.let { add(it) }
                    }
                }
                val atts = payload?.optJSONArray("attachments")
                if (atts != null) {
                    for (i in 0 until atts.length()) {
                        atts.optString(i).takeIf { it.isNotBlank() }?.let { add(it) }
                    }
                }
            }
            // priority and verified stay null only when their key is absent, so an explicit 0 or
            // false is kept.
            return RemoteTask(
                id = obj.optString("id"),
                title = obj.optString("title"),
                status = obj.optString("status"),
                progress = obj.optInt("progress", 0),
                promptText = obj.optString("promptText").takeIf { it.isNotBlank() }
                    ?: payload?.optString("prompt")?.takeIf { it.isNotBlank() },
                projectIds = buildList {
                    // Blank ids are dropped, and an empty result becomes null through the takeIf
                    // below.
                    val arr = obj.optJSONArray("projectIds")
                    if (arr != null) for (i in 0 until arr.length()) {
                        arr.optString(i).takeIf { it.isNotBlank() }?.let { add(it) }
                    }
                }.takeIf { it.isNotEmpty() },
                feedbackText = obj.optString("feedbackText").takeIf { it.isNotBlank() }
                    ?: obj.optJSONObject("result")?.optString("feedbackText")?.takeIf { it.isNotBlank() }
                    ?: obj.optJSONObject("result")?.optString("finalMessage")?.takeIf { it.isNotBlank() }
                    ?: obj.optJSONObject("result")?.optString("message")?.takeIf { it.isNotBlank() },
                error = obj.optString("error").takeIf { it.isNotBlank() },
                priority = obj.optInt("priority").takeIf { obj.has("priority") },
                claimedBy = obj.optString("claimedBy").takeIf { it.isNotBlank() },
                createdAt = obj.optString("createdAt").takeIf { it.isNotBlank() },
                updatedAt = obj.optString("updatedAt").takeIf { it.isNotBlank() },
                verified = if (obj.has("verified")) obj.optBoolean("verified") else null,
                imagePaths = images,
            )
        }

        /**
         * The filename part allows only letters, digits, dot, underscore and hyphen, so a match
         * stops at the first other character, such as a closing quote.
         */
        private val REGEX_UPLOAD = Regex("""https?://[^\s"'<>]+?/uploads/taskdesk/attachments/[a-zA-Z0-9._-]+|/uploads/taskdesk/attachments/[a-zA-Z0-9._-]+""")

        private fun normalizeImagePath(path: String?, baseUrl: String): String? {
            val p = path?.trim() ?: return null
            if (p.isEmpty()) return null
            if (p.startsWith("http://") || p.startsWith("https://")) return p
            if (p.startsWith("/")) return "$baseUrl$p"
            return "$baseUrl/$p"
        }
    }
}
