/*
 * Smoke-tests navigation against the stubbed app. Starting on the default Cursor desk, it taps
 * each bottom tab by its testTag and checks that tab's heading or, for LiveDev, the URL its web
 * view loaded.
 */
package com.calnovik.toolkit

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppTest : StubbedAppTest() {
    @Test
    fun startsOnTheDeskAndShowsEachTab() {
        launch()
        compose.onNodeWithText("Mac 轮询 · Cursor Agent").assertExists()
        compose.onNodeWithTag(JackieTab.Pc.name).performClick()
        compose.onNodeWithText("Windows 轮询 · Cursor Agent").assertExists()
        compose.onNodeWithTag(JackieTab.LiveDev.name).performClick()
        compose.waitForIdle()
        // With the stub's base URL, cursorChatUrl becomes base plus /cursor/chat?embed=1.
        assertEquals("${server.baseUrl}/cursor/chat?embed=1", shadowOf(webView(activity().window.decorView)).lastLoadedUrl)
        compose.onNodeWithTag(JackieTab.Services.name).performClick()
        compose.onNodeWithText("内置服务").assertExists()
        compose.onNodeWithTag(JackieTab.Settings.name).performClick()
        compose.onNodeWithText("设备配对").assertExists()
    }
}

/**
 * Depth-first search of the view tree; returns the first WebView met, or null when there is none.
 */
fun webView(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { group ->
    (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) }
}
