/*
 * Checks the task detail screen opened from a list row: what a failed task shows, editing a queued
 * task's prompt, project and images with a failing save and then a good one, and pausing a running
 * task. Each test seeds one task through the stub server and opens it with the open helper.
 */
package com.calnovik.toolkit

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test

class DetailTest : StubbedAppTest() {
    /**
     * Opens the desk, taps the row with this text, and waits for the detail's 其他信息 section.
     */
    private fun open(text: String) {
        launch()
        waitForText(text)
        compose.onNodeWithText(text).performClick()
        waitForText("其他信息")
    }

    @Test
    fun openingATaskShowsItsStatusTextsImagesAndMeta() {
        // One failed task that carries feedback, an error, an attachment path inside its prompt
        // and one payload image.
        server.seedTask("cursor", "ship it /uploads/taskdesk/attachments/from-prompt.png", "failed", feedback = "tests red", error = "exit 1")
            .getJSONObject("payload").put("images", JSONArray().put("/uploads/taskdesk/attachments/a.png"))
        open("#1")
        compose.onNodeWithText("失败").assertExists()
        // The prompt is printed whole, link included.
        compose.onNodeWithText("ship it /uploads/taskdesk/attachments/from-prompt.png").assertExists()
        compose.onNodeWithText("tests red").assertExists()
        compose.onNodeWithText("exit 1").assertExists()
        compose.onNodeWithText("附件截图").assertExists()
        compose.onAllNodesWithText("Cursor").assertCountEquals(2)
        compose.onNodeWithText("general").assertExists()
        // The stub's fresh task reads 0% progress and a 0秒 duration.
        compose.onNodeWithText("0%").assertExists()
        compose.onNodeWithText("0秒").assertExists()
        compose.onNodeWithText("←").performClick()
        waitForText("任务清单")
    }

    @Test
    fun editingAQueuedTaskSavesPromptProjectAndImages() {
        server.seedTask("cursor", "old prompt", "queued").getJSONObject("payload")
            .put("images", JSONArray().put("/uploads/taskdesk/attachments/a.png").put("/uploads/taskdesk/attachments/b.png"))
        open("old prompt")

        compose.onNodeWithText("编辑").performClick()
        // A blank prompt disables 保存, and 取消 closes the editor without saving.
        compose.onNode(hasSetTextAction()).performTextReplacement("  ")
        compose.onNodeWithText("保存").assertIsNotEnabled()
        compose.onNodeWithText("取消").performClick()
        compose.onNode(hasSetTextAction()).assertDoesNotExist()

        compose.onNodeWithText("编辑").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("new prompt")
        // Selectable chips are assumed to follow ProjectTarget order, so App's ordinal picks the
        // app chip.
        compose.onAllNodes(isSelectable())[ProjectTarget.App.ordinal].performClick()
        // Removes a.png, the first image, which leaves b.png.
        compose.onAllNodesWithContentDescription("移除")[0].performClick()
        // A wrong token makes the save fail with the server's 401 text, while the edited prompt
        // stays in the field.
        stub.prefs.webToken = "wrong"
        compose.onNodeWithText("保存").performClick()
        waitForText("HTTP 401: invalid web token")
        compose.onNode(hasSetTextAction() and hasText("new prompt")).assertExists()

        stub.prefs.webToken = StubRule.TOKEN
        compose.onNodeWithText("保存").performClick()
        // A good save closes the detail and returns to the list.
        waitForText("任务清单")
        val task = server.task("cursor", "1")!!
        assertEquals("new prompt", task.getJSONObject("payload").getString("prompt"))
        assertEquals("app", task.getJSONArray("projectIds").getString(0))
        val images = task.getJSONObject("payload").getJSONArray("images")
        // The kept image goes back as an absolute URL on the server's base, not as the stored
        // relative path.
        assertEquals(listOf("${server.baseUrl}/uploads/taskdesk/attachments/b.png"), List(images.length()) { images.getString(it) })
        waitForText("new prompt")
    }

    @Test
    fun pausingFromTheDetailShowsItPaused() {
        server.seedTask("cursor", "long job", "running")
        open("long job")
        compose.onNodeWithText("暂停").performClick()
        waitForText("已暂停")
        assertEquals("paused", server.task("cursor", "1")!!.getString("status"))
        // A paused task offers 编辑, as a queued one does.
        compose.onNodeWithText("编辑").assertExists()
    }
}
