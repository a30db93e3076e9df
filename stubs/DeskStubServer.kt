// Stand-in for the task desk server and the toolkit API, which can't be had here. It answers the
// calls that RemoteApi.kt and MediaUrlResolver.kt make, from in-memory state, on 127.0.0.1 only.
// The agents that run tasks are not rebuilt: a task's status moves only through these calls or
// through what a test or the start command seeds.
package com.calnovik.toolkit.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves every request through one handler that routes it while holding this object's lock, the
 * same lock the seed and inspection methods take, and turns any exception from routing into a 400
 * reply carrying its message. The config path and upload downloads need no token; every other path
 * needs the web token as a bearer header. The first segment after /api/ picks a desk created on
 * first use, except jacky-toolkit, which reaches the shared services, schools and users. Creating
 * a task needs the device id and token from an earlier pair call on that prefix, and pairing again
 * replaces them.
 */
class DeskStubServer(private val webToken: String, port: Int = 0) {
    private class Desk {
        val tasks = mutableListOf<JSONObject>()
        var nextId = 1
        var deviceId = ""
        var deviceToken = ""
    }

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val desks = mutableMapOf<String, Desk>()
    private val uploads = mutableMapOf<String, ByteArray>()
    private val uploadCount = AtomicInteger()
    private var services = listOf<JSONObject>()
    private var nextServiceId = 1
    private val users = mutableListOf<JSONObject>()
    private val schools = mutableListOf<JSONObject>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** A task as an agent would have left it; ids keep counting per prefix. */
    @Synchronized
    fun seedTask(prefix: String, title: String, status: String, feedback: String? = null, error: String? = null): JSONObject {
        val desk = desk(prefix)
        val now = Instant.now().toString()
        val task = JSONObject()
            .put("id", (desk.nextId++).toString())
            .put("title", title)
            .put("status", status)
            .put("progress", if (status == "done") 100 else 0)
            .put("payload", JSONObject().put("prompt", title).put("images", JSONArray()))
            .put("projectIds", JSONArray().put("general"))
            .put("verified", false)
            .put("createdAt", now)
            .put("updatedAt", now)
        feedback?.let { task.put("result", JSONObject().put("feedbackText", it)) }
        error?.let { task.put("error", it) }
        desk.tasks.add(task)
        return task
    }

    @Synchronized
    fun seedSchool(id: String, name: String) {
        schools.add(JSONObject().put("id", id).put("name", name))
    }

    @Synchronized
    fun seedUser(id: Int, username: String, nickname: String, phone: String, schoolIds: List<String>) {
        val names = schoolIds.map { sid -> schools.firstOrNull { it.getString("id") == sid }?.getString("name") ?: sid }
        users.add(
            JSONObject().put("id", id).put("username", username).put("nickname", nickname).put("phone", phone)
                .put("email", "$username@mail.example").put("registeredSchools", JSONArray(names))
                .put("registeredSchoolIds", JSONArray(schoolIds)).put("isSuperAdmin", false)
                .put("adminSchoolIds", JSONArray()).put("teacherSchoolIds", JSONArray())
                .put("createdAt", Instant.now().toString()),
        )
    }

    @Synchronized
    fun tasks(prefix: String): List<JSONObject> = desk(prefix).tasks.map { JSONObject(it.toString()) }

    @Synchronized
    fun task(prefix: String, id: String): JSONObject? = desk(prefix).tasks.firstOrNull { it.getString("id") == id }

    @Synchronized
    fun services(): List<JSONObject> = services.toList()

    @Synchronized
    fun user(id: Int): JSONObject? = users.firstOrNull { it.getInt("id") == id }

    @Synchronized
    fun upload(name: String): ByteArray? = uploads[name]

    @Synchronized
    fun uploadNames(): List<String> = uploads.keys.toList()

    private fun desk(prefix: String) = desks.getOrPut(prefix) { Desk() }

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            synchronized(this) { route(exchange) }
        } catch (e: Exception) {
            fail(400, e.message ?: "bad request")
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
    }

    private fun route(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        if (method == "GET" && path == "/api/config") return ok(JSONObject().put("media", true))
        if (method == "GET" && path.startsWith(UPLOAD_PATH)) {
            val bytes = uploads[path.removePrefix(UPLOAD_PATH)] ?: return fail(404, "no such file")
            return Reply(200, bytes, "application/octet-stream")
        }
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $webToken") return fail(401, "invalid web token")
        val parts = path.removePrefix("/api/").split('/')
        if (!path.startsWith("/api/") || parts.size < 2) return fail(404, "no such path")
        if (parts[0] == "jacky-toolkit") return toolkit(exchange, method, parts.drop(1))
        val desk = desk(parts[0])
        return when {
            method == "POST" && parts.drop(1) == listOf("device", "pair") -> pair(desk, body(exchange))
            method == "POST" && parts[1] == "upload" && parts.size == 3 -> storeUpload(exchange)
            parts.drop(1) == listOf("tasks") && method == "GET" -> listTasks(desk, exchange.requestURI.rawQuery.orEmpty())
            parts.drop(1) == listOf("tasks") && method == "POST" -> createTask(desk, exchange)
            method == "POST" && parts[1] == "tasks" && parts.size == 4 -> changeTask(desk, parts[2], parts[3], body(exchange))
            else -> fail(404, "no such path")
        }
    }

    private fun pair(desk: Desk, body: JSONObject): Reply {
        desk.deviceId = "device-${uploadCount.incrementAndGet()}"
        desk.deviceToken = java.util.UUID.randomUUID().toString()
        return ok(JSONObject().put("device", JSONObject().put("", desk.deviceId).put("deviceToken", desk.deviceToken).put("name", body.optString("name"))))
    }

    private fun listTasks(desk: Desk, query: String): Reply {
        val params = query.split('&').mapNotNull { it.split('=', limit = 2).takeIf { p -> p.size == 2 } }.associate { it[0] to it[1] }
        val limit = params["limit"]?.toIntOrNull() ?: 10
        val offset = params["offset"]?.toIntOrNull() ?: 0
        val newestFirst = desk.tasks.reversed()
        val page = newestFirst.drop(offset).take(limit)
        return ok(JSONObject().put("tasks", JSONArray(page)).put("hasMore", offset + page.size < newestFirst.size))
    }

    private fun createTask(desk: Desk, exchange: HttpExchange): Reply {
        val headers = exchange.requestHeaders
        if (desk.deviceId.isEmpty() || headers.getFirst("x-cursor-device-id") != desk.deviceId ||
            headers.getFirst("x-cursor-device-token") != desk.deviceToken
        ) return fail(401, "device not paired")
        val body = body(exchange)
        val payload = body.optJSONObject("payload") ?: JSONObject()
        val now = Instant.now().toString()
        val task = JSONObject()
            .put("id", (desk.nextId++).toString())
            .put("title", body.optString("title"))
            .put("status", "queued")
            .put("progress", 0)
            .put("payload", JSONObject().put("prompt", payload.optString("prompt")).put("images", payload.optJSONArray("images") ?: JSONArray()))
            .put("projectIds", body.optJSONArray("projectIds") ?: JSONArray().put(body.optString("projectId")))
            .put("priority", if (body.optBoolean("queueJump")) 1 else 0)
            .put("verified", false)
            .put("createdAt", now)
            .put("updatedAt", now)
        desk.tasks.add(task)
        return ok(JSONObject().put("task", task))
    }

    private fun changeTask(desk: Desk, id: String, action: String, body: JSONObject): Reply {
        val task = desk.tasks.firstOrNull { it.getString("id") == id } ?: return fail(404, "task $id not found")
        when (action) {
            "retry" -> task.put("status", "queued").put("progress", 0).remove("error")
            "pause" -> task.put("status", "paused")
            "verify" -> task.put("verified", body.optBoolean("verified"))
            "update" -> {
                task.put("title", body.optString("title"))
                task.getJSONObject("payload").put("prompt", body.optString("prompt")).put("images", body.optJSONArray("images") ?: JSONArray())
                task.put("projectIds", body.optJSONArray("projectIds") ?: JSONArray())
            }
            else -> return fail(404, "no such action")
        }
        task.put("updatedAt", Instant.now().toString())
        return ok(JSONObject().put("task", task))
    }

    private fun storeUpload(exchange: HttpExchange): Reply {
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = type.substringAfter("boundary=", "").ifEmpty { return fail(400, "not multipart") }
        val data = exchange.requestBody.readBytes()
        val text = String(data, Charsets.ISO_8859_1)
        val partStart = text.indexOf("name=\"file\"").takeIf { it >= 0 } ?: return fail(400, "no file field")
        // The part's headers are UTF-8, as a browser sends them; the name keeps its letters.
        val filename = Regex("filename=\"([^\"]*)\"").find(text, partStart)?.groupValues?.get(1).orEmpty()
            .toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8)
        val bodyStart = text.indexOf("\r\n\r\n", partStart) + 4
        val bodyEnd = text.indexOf("\r\n--$boundary", bodyStart).takeIf { it >= 0 } ?: return fail(400, "unterminated part")
        val safe = filename.replace(Regex("[^\\p{L}\\p{N}._-]"), "_").ifEmpty { "file" }
        val name = "${uploadCount.incrementAndGet()}-$safe"
        uploads[name] = data.copyOfRange(bodyStart, bodyEnd)
        return ok(JSONObject().put("url", "$UPLOAD_PATH$name"))
    }

    private fun toolkit(exchange: HttpExchange, method: String, parts: List<String>): Reply = when {
        parts == listOf("services") && method == "GET" -> ok(JSONObject().put("services", JSONArray(services)))
        parts == listOf("services") && method == "PUT" -> {
            val incoming = body(exchange).optJSONArray("services") ?: JSONArray()
            services = (0 until incoming.length()).map { i ->
                val entry = incoming.getJSONObject(i)
                val kept = services.firstOrNull { it.getString("name") == entry.optString("name") && it.getString("url") == entry.optString("url") }
                JSONObject().put("id", kept?.getInt("id") ?: nextServiceId++).put("name", entry.optString("name"))
                    .put("url", entry.optString("url")).put("sortOrder", i)
            }
            ok(JSONObject().put("services", JSONArray(services)))
        }
        parts == listOf("schools") && method == "GET" -> ok(JSONObject().put("schools", JSONArray(schools)))
        parts == listOf("users") && method == "GET" -> {
            // The client writes the search text straight after the limit's digits.
            val raw = exchange.requestURI.rawQuery.orEmpty().substringAfter("limit=")
            val digits = raw.takeWhile { it.isDigit() }
            val search = URLDecoder.decode(raw.removePrefix(digits), "UTF-8").trim()
            val found = users.filter { user ->
                search.isEmpty() || listOf("username", "nickname", "phone", "email").any { user.optString(it).contains(search, ignoreCase = true) }
            }
            ok(JSONObject().put("users", JSONArray(found.take(digits.toIntOrNull() ?: found.size))))
        }
        parts.size == 3 && parts[0] == "users" && parts[2] == "grants" && method == "PUT" -> {
            val user = users.firstOrNull { it.getInt("id").toString() == parts[1] }
            if (user == null) {
                fail(404, "user ${parts[1]} not found")
            } else {
                val body = body(exchange)
                user.put("isSuperAdmin", body.optBoolean("isSuperAdmin"))
                    .put("adminSchoolIds", body.optJSONArray("adminSchoolIds") ?: JSONArray())
                    .put("teacherSchoolIds", body.optJSONArray("teacherSchoolIds") ?: JSONArray())
                ok(JSONObject().put("user", user))
            }
        }
        else -> fail(404, "no such path")
    }

    private fun body(exchange: HttpExchange): JSONObject {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun ok(json: JSONObject) = Reply(200, json.toString().toByteArray())

    private fun fail(status: Int, message: String) = Reply(status, JSONObject().put("message", message).toString().toByteArray())

    private companion object {
        const val UPLOAD_PATH = "/uploads/taskdesk/attachments/"
    }
}
