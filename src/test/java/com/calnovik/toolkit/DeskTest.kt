/*
 * Drives the task desk end to end against the stub server: list loading, polling and refresh,
 * submits with photo and file attachments, the camera path, filters and search, paging, per-task
 * actions, shared files and per-platform drafts. Pickers and the camera are answered through
 * Robolectric shadows, which register content-uri streams and feed results back to the activity.
 * Seeded tasks get ids 1, 2, 3 in seeding order, and the list shows the newest first.
 */
package com.calnovik.toolkit

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeskTest : StubbedAppTest() {
    /**
     * Project chips are found by position: clickable nodes matching this text that are not tabs.
     * Index 1 submits project id app and index 2 submits mini, as the asserts below show.
     */
    private val projectChips = hasText("") and hasClickAction() and
        !SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /**
     * Assumes the title is the only editable node; once the search box opens, a test has to narrow
     * the matcher, as showAllOrUnverifiedAndSearch does.
     */
    private fun titleField() = compose.onNode(hasSetTextAction())

    @Test
    fun listLoadsOnOpenOnEachPollAndOnRefresh() {
        server.seedTask("cursor", "build the app", "running")
        launch()
        waitForText("#1 · 执行中")
        // Before any successful submit the platform shows 未配对; a submit is what marks it paired.
        compose.onNodeWithText("未配对").assertExists()

        server.seedTask("cursor", "from the poll", "queued")
        // Only the 5 s poll can bring it: each wait lets five more seconds pass on the main looper.
        waitUntil {
            // idleFor moves Robolectric's paused main-looper clock ahead five seconds, running any
            // poll that falls due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            compose.onAllNodesWithText("from the poll").fetchSemanticsNodes().isNotEmpty()
        }

        // Seeded after the poll, this task can only show up through the manual refresh.
        server.seedTask("cursor", "from the refresh", "queued")
        waitForText("刷新")
        compose.onNodeWithText("刷新").performClick()
        waitForText("from the refresh")
    }

    @Test
    fun submitAndRunNowSendTitleProjectPhotoAndFileLink() {
        launch()
        titleField().performTextInput("write the tests")
        compose.onAllNodes(projectChips)[1].performClick()
        pickPhotos(1)
        // One 移除 button per photo thumbnail confirms the pick landed before the file is added.
        waitUntil { compose.onAllNodesWithContentDescription("移除").fetchSemanticsNodes().size == 1 }
        pickFile("notes.txt", "remember the milk")
        waitForText(ATTACHMENTS, substring = true)

        compose.onNodeWithText("提交到 Mac").performClick()
        waitForText("任务已提交 #1")
        val task = server.task("cursor", "1")!!
        // Only the title's first line is compared, since the stored title may hold more lines
        // after it.
        assertEquals("write the tests", task.getString("title").substringBefore("\n"))
        // Each attachment link joins the prompt as a [附件] line, as composePrompt builds it.
        assertTrue(task.getJSONObject("payload").getString("prompt").contains("[附件] $ATTACHMENTS"))
        assertEquals("app", task.getJSONArray("projectIds").getString(0))
        assertEquals(1, task.getJSONObject("payload").getJSONArray("images").length())
        // A plain submit carries priority 0; the 运行 submit below carries 1.
        assertEquals(0, task.getInt("priority"))
        assertTrue(stub.prefs.isPaired(RemotePlatform.Cursor))
        // After a submit the field is empty again and shows its placeholder.
        titleField().assert(hasText("输入任务内容"))

        titleField().performTextInput("jump the queue")
        compose.onNodeWithText("运行").performClick()
        waitForText("任务已提交 #2")
        assertEquals(1, server.task("cursor", "2")!!.getInt("priority"))
        // The project choice outlives the first submit, so the second task still targets app.
        assertEquals("app", server.task("cursor", "2")!!.getJSONArray("projectIds").getString(0))
    }

    @Test
    fun withoutWebTokenNothingIsSent() {
        // An empty web token sends no task: the server stays empty, pairing stays unset and the
        // typed draft is kept.
        stub.prefs.webToken = ""
        launch()
        titleField().performTextInput("never sent")
        compose.onNodeWithText("提交到 Mac").performClick()
        compose.waitForIdle()
        assertTrue(server.tasks("cursor").isEmpty())
        assertFalse(stub.prefs.isPaired(RemotePlatform.Cursor))
        titleField().assert(hasText("never sent"))
    }

    @Test
    fun photosFromPickerAndCameraUploadUpToFour() {
        launch()
        pickPhotos(3)
        // The picker supplies three thumbnails; the camera adds the fourth.
        waitUntil { compose.onAllNodesWithContentDescription("移除").fetchSemanticsNodes().size == 3 }

        compose.onNodeWithText("拍照").performClick()
        // The camera button first requests the CAMERA permission; the test grants it and replays
        // the permission result by hand.
        val request = shadowOf(activity()).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        shadowOf(activity().application).grantPermissions(Manifest.permission.CAMERA)
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val capture = shadowOf(activity()).nextStartedActivityForResult
        // The capture result carries a bitmap in the data extra, which becomes the fourth photo.
        shadowOf(activity()).receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("data", bitmap()))
        waitUntil { compose.onAllNodesWithContentDescription("移除").fetchSemanticsNodes().size == 4 }
        compose.onNodeWithText("添加照片").assertIsNotEnabled()
        // The server has to end up holding all four uploads.
        waitUntil { server.uploadNames().size == 4 }
    }

    @Test
    fun pickedFileUploadsAsALinkThatCanBeRemoved() {
        launch()
        pickFile("report.pdf", "pdf bytes")
        waitForText(ATTACHMENTS, substring = true)
        // Reads the text of the single link shown under the attachments path.
        val link = compose.onAllNodesWithText(ATTACHMENTS, substring = true).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].single().text
        // The link's last segment is the upload's name on the stub server, and the stored bytes
        // match the picked file.
        assertEquals("pdf bytes", String(server.upload(link.substringAfterLast('/'))!!))
        assertTrue(link.endsWith("report.pdf"))
        compose.onNodeWithText("×").performClick()
        compose.onNodeWithText(ATTACHMENTS, substring = true).assertDoesNotExist()
    }

    @Test
    fun showAllOrUnverifiedAndSearch() {
        // Two done tasks, one of them verified, plus a queued one; the default view hides verified
        // tasks.
        server.seedTask("cursor", "verified work", "done").put("verified", true)
        server.seedTask("cursor", "open work", "done")
        server.seedTask("cursor", "other thing", "queued")
        launch()
        waitForText("open work")
        compose.onNodeWithText("verified work").assertDoesNotExist()
        // The toggle's label flips between 展示所有任务 and 展示未验证任务 as it switches views.
        compose.onNodeWithText("展示所有任务").performClick()
        waitForText("verified work")
        compose.onNodeWithText("展示未验证任务").performClick()
        compose.onNodeWithText("verified work").assertDoesNotExist()

        compose.onNodeWithText("搜").performClick()
        compose.onNode(hasSetTextAction() and hasText("搜索任务")).performTextInput("other")
        compose.onNodeWithText("open work").assertDoesNotExist()
        compose.onNodeWithText("other thing").assertExists()
        // A blank query filters nothing, so every task is back, matching matchesSearch's rule for
        // spaces.
        compose.onNode(hasSetTextAction() and hasText("other")).performTextReplacement("  ")
        compose.onNodeWithText("open work").assertExists()
        compose.onNodeWithText("×").performClick()
        compose.onNodeWithText("任务清单").assertExists()
    }

    @Test
    fun loadMoreAddsTheNextPageUntilNoneIsLeft() {
        // With twelve tasks listed newest first, task number 12 is on the first page and task
        // number 2 is not.
        repeat(12) { server.seedTask("cursor", "task number ${it + 1}", "queued") }
        launch()
        waitForText("task number 12")
        compose.onNodeWithText("task number 2").assertDoesNotExist()
        compose.onNodeWithText("加载更多").performClick()
        waitForText("task number 1")
        // When no page is left, the load-more button disappears and 已加载全部任务 shows instead.
        waitUntil { compose.onAllNodesWithText("加载更多").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("已加载全部任务").assertExists()
        assertEquals(12, compose.onAllNodesWithText("task number", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun verifyRetryAndPauseReachTheServer() {
        // These are seeded as #1 done, #2 failed and #3 running.
        server.seedTask("cursor", "finished", "done")
        server.seedTask("cursor", "broken", "failed", error = "exit 1")
        server.seedTask("cursor", "busy", "running")
        launch()
        waitForText("finished")

        compose.onNodeWithText("未验证").performClick()
        waitUntil { server.task("cursor", "1")!!.getBoolean("verified") }
        waitUntil { compose.onAllNodesWithText("finished").fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText("重新执行").performClick()
        waitForText("已重新提交 #2")
        // Retry keeps #2's id, sets it to queued and removes its error.
        assertEquals("queued", server.task("cursor", "2")!!.getString("status"))
        assertFalse(server.task("cursor", "2")!!.has("error"))

        // After the retry #2 is queued too, so two 暂停 buttons show; index 0 belongs to #3 because
        // the list runs newest first.
        compose.onAllNodesWithText("暂停")[0].performClick()
        waitForText("已暂停任务 #3")
        assertEquals("paused", server.task("cursor", "3")!!.getString("status"))
    }

    @Test
    fun aFailedVerifyRollsBackWithAnError() {
        server.seedTask("cursor", "finished", "done")
        launch()
        waitForText("未验证")
        // Swapping the token after the list has loaded makes only the verify request fail.
        stub.prefs.webToken = "wrong"
        compose.onNodeWithText("未验证").performClick()
        waitForText("更新验证状态失败")
        compose.onNodeWithText("未验证").assertExists()
        assertFalse(server.task("cursor", "1")!!.getBoolean("verified"))
    }

    @Test
    fun aFileSharedToTheAppIsUploadedAsALink() {
        val uri = Uri.parse("content://share.example/docs/共享文件.txt")
        // The shared uri is served by the shadow resolver before launch, since the share arrives
        // in the launch intent itself.
        shadowOf(stub.context().contentResolver).registerInputStreamSupplier(uri) { "shared bytes".byteInputStream() }
        launch(Intent(stub.context(), MainActivity::class.java).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri))
        waitForText("已从分享导入文件")
        waitForText(ATTACHMENTS, substring = true)
        // The upload name ends with the uri's file name, non-ASCII characters included.
        assertTrue(server.uploadNames().single().endsWith("共享文件.txt"))
    }

    @Test
    fun eachPlatformKeepsItsDraftAcrossTabs() {
        launch()
        titleField().performTextInput("mac draft")
        // Chip index 2 is the project that submits as mini.
        compose.onAllNodes(projectChips)[2].performClick()
        compose.onNodeWithTag(JackieTab.Pc.name).performClick()
        waitForText("Windows 轮询 · Cursor Agent")
        titleField().assert(hasText("输入任务内容"))
        titleField().performTextInput("pc draft")
        // Visiting Settings takes the desk out of composition entirely, so its drafts have to be
        // held outside the screen to survive.
        compose.onNodeWithTag(JackieTab.Settings.name).performClick()
        compose.onNodeWithTag(JackieTab.Cursor.name).performClick()
        titleField().assert(hasText("mac draft"))
        compose.onNodeWithTag(JackieTab.Pc.name).performClick()
        titleField().assert(hasText("pc draft"))
        compose.onNodeWithTag(JackieTab.Cursor.name).performClick()
        compose.onNodeWithText("提交到 Mac").performClick()
        waitForText("任务已提交 #1")
        // The first platform's chip choice is still applied after all the tab switching.
        assertEquals("mini", server.task("cursor", "1")!!.getJSONArray("projectIds").getString(0))
    }

    private fun bitmap(): Bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)

    private fun pickPhotos(count: Int) {
        // Every uri serves the same PNG bytes, and bytes.inputStream() builds a fresh stream for
        // each open.
        val bytes = ByteArrayOutputStream().also { bitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uris = (1..count).map { Uri.parse("content://photos.example/image/$it") }
        uris.forEach { uri -> shadowOf(activity().contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() } }
        compose.onNodeWithText("添加照片").performClick()
        val picker = shadowOf(activity()).nextStartedActivityForResult
        // A multi-select result: data holds the first uri, and clipData holds all of them, the
        // first item first and then the rest.
        val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uris.first()).apply { clipData = clip })
    }

    private fun pickFile(name: String, text: String) {
        val uri = Uri.parse("content://files.example/docs/$name")
        shadowOf(activity().contentResolver).registerInputStreamSupplier(uri) { text.byteInputStream() }
        compose.onNodeWithText("选择文件").performClick()
        val picker = shadowOf(activity()).nextStartedActivityForResult
        shadowOf(activity()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private companion object {
        const val ATTACHMENTS = "/uploads/taskdesk/attachments/"
    }
}
