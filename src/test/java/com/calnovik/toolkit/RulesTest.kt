/*
 * Unit-tests parsing and merging rules without UI. It covers how RemoteTask reads its JSON field
 * by field, resolves image URLs and searches; how durations, project targets and prompts are
 * built; how a managed user picks its identity line; and how TaskMonitor merges pages with a
 * refresh against a live stub server.
 */
package com.calnovik.toolkit

import androidx.test.core.app.ApplicationProvider
import com.calnovik.toolkit.stubs.DeskStubServer
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun taskJsonFallsBackFieldByField() {
        val task = RemoteTask.fromJson(
            JSONObject(
                """{"id":"7","title":"t","status":"done","promptText":"top","payload":{"prompt":"inner",
                "images":["a.png"," "],"attachments":["/b.png"]},"projectIds":[],"result":{"finalMessage":"final"}}""",
            ),
        )
        // Top-level promptText wins over payload.prompt, and feedback falls back to
        // result.finalMessage.
        assertEquals("top", task.displayPrompt)
        assertEquals("final", task.feedbackText)
        // An empty projectIds array reads as null, as does a missing verified, which counts as not
        // verified.
        assertNull(task.projectIds)
        assertNull(task.verified)
        assertFalse(task.isVerified)
        // images and attachments are joined in order, with the blank entry dropped.
        assertEquals(listOf("a.png", "/b.png"), task.imagePaths)
        assertEquals("#7", task.displayId)
        assertEquals("-", task.localizedDuration())
    }

    @Test
    fun imageUrlsResolveRelativePathsAndPromptLinksOnce() {
        val task = RemoteTask.fromJson(
            JSONObject(
                """{"id":"1","payload":{"prompt":"see /uploads/taskdesk/attachments/x.png and
                http://cdn.example/uploads/taskdesk/attachments/y.png)","images":["uploads/taskdesk/attachments/x.png",
                "https://abs.example/z.png"]}}""",
            ),
        )
        // Payload images come first: the relative path resolves against the base and the absolute
        // one stays as it is. Prompt links follow once each, so x, already listed, is not
        // repeated, and y loses its trailing parenthesis.
        assertEquals(
            listOf(
                "http://desk/uploads/taskdesk/attachments/x.png",
                "https://abs.example/z.png",
                "http://cdn.example/uploads/taskdesk/attachments/y.png",
            ),
            task.imageUrls("http://desk/"),
        )
        assertTrue(task.matchesSearch("   "))
        assertFalse(task.matchesSearch("nothing like it"))
    }

    @Test
    fun durationAndProjectsReadFromTheTask() {
        val task = RemoteTask.fromJson(
            JSONObject("""{"id":"1","createdAt":"2026-01-01T10:00:00Z","updatedAt":"2026-01-01T10:02:05Z","projectIds":["APP","Mini"]}"""),
        )
        // createdAt and updatedAt are 125 s apart, which reads as 2 minutes and 5 seconds.
        assertEquals("2分5秒", task.localizedDuration())
        // Project ids match regardless of case; an unknown id gives General.
        assertEquals(ProjectTarget.AppMini, ProjectTarget.fromProjectIds(task.projectIds))
        assertEquals(ProjectTarget.General, ProjectTarget.fromProjectIds(listOf("other")))
        // The text is trimmed, a blank line follows, then one [附件] line per link; blank text
        // leaves only the link lines.
        assertEquals("fix\n\n[附件] a\n[附件] b", composePrompt(" fix ", listOf("a", "b")))
        assertEquals("[附件] a", composePrompt("  ", listOf("a")))
    }

    @Test
    fun userLinesPreferPhoneThenOpenIdThenMail() {
        val user = JackieManagedUser.fromJson(JSONObject("""{"id":4,"openId":"wx-1","email":"m@mail.example","adminSchoolIds":[12]}"""))
        // With no phone present, openId wins over email.
        assertEquals("wx-1", user.identityLine)
        // Numeric school ids become strings, and a missing teacher list reads as empty.
        assertEquals(listOf("12"), user.adminSchoolIds)
        assertEquals(emptyList<String>(), user.teacherSchoolIds)
    }

    @Test
    fun aRefreshKeepsThePagesAlreadyLoaded() = runBlocking {
        val server = DeskStubServer("t").start()
        try {
            val prefs = AppPreferences(ApplicationProvider.getApplicationContext())
            prefs.deskBaseUrl = server.baseUrl
            prefs.webToken = "t"
            repeat(12) { server.seedTask("cursor", "task ${it + 1}", "queued") }
            val monitor = TaskMonitor(prefs)
            monitor.refresh(RemotePlatform.Cursor)
            // A toggle that lands while the next page is awaited stays in the list.
            val loading = async { monitor.loadMore(RemotePlatform.Cursor) }
            // On runBlocking's single thread, yield lets the async block begin before
            // toggleVerified is called.
            yield()
            monitor.toggleVerified(monitor.tasksFor(RemotePlatform.Cursor).first(), RemotePlatform.Cursor)
            loading.await()
            assertTrue(monitor.tasksFor(RemotePlatform.Cursor).first().isVerified)
            // Twelve tasks fit in the first two pages, so nothing is left to load.
            assertFalse(monitor.hasMoreFor(RemotePlatform.Cursor))
            server.seedTask("cursor", "task 13", "queued")
            monitor.refresh(RemotePlatform.Cursor)
            val titles = monitor.tasksFor(RemotePlatform.Cursor).map { it.title }
            // The refresh puts task 13 on top and keeps the twelve already loaded, newest first,
            // and it reports more pages again.
            assertEquals((13 downTo 1).map { "task $it" }, titles)
            assertTrue(monitor.hasMoreFor(RemotePlatform.Cursor))
        } finally {
            server.stop()
        }
    }
}
