/*
 * Exercises the settings tab of MainActivity through the compose rule, then checks the results in
 * AppPreferences, in DeskStubServer or in what Robolectric recorded. Each test starts with
 * openSettings, which waits until the tab's 设备配对 text is shown, so later lookups see a loaded
 * screen. Changes typed on this tab are then read back, either straight from stub.prefs or through
 * a call that another tab or a pairing button makes to the server.
 */
package com.calnovik.toolkit

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : StubbedAppTest() {
    private fun openSettings() {
        launch()
        compose.onNodeWithTag(JackieTab.Settings.name).performClick()
        waitForText("设备配对")
    }

    /**
     * hasText matches the whole label by default, not a part of it, so "Base URL" finds its own
     * field and not the "Desk Base URL" field.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun serverFieldsAreKeptAndUsedByTheOtherTabs() {
        openSettings()
        field("Web Token").performTextReplacement("typed-token")
        field("Desk Base URL").performTextReplacement("http://127.0.0.1:9")
        // Base URL is set last and points at the server, while the token typed above differs from
        // StubRule.TOKEN.
        field("Base URL").performTextReplacement(server.baseUrl)
        assertEquals("typed-token", stub.prefs.webToken)
        assertEquals("http://127.0.0.1:9", stub.prefs.deskBaseUrl)
        assertEquals(server.baseUrl, stub.prefs.baseUrl)

        compose.onNodeWithTag(JackieTab.Services.name).performClick()
        // The server checks the bearer token before routing, so this 401 can only come from the
        // typed token. That shows the Services tab reads the new preferences.
        waitForText("HTTP 401: invalid web token")
    }

    @Test
    fun pairingStoresTheDeviceAndClearingFlipsEveryRowBack() {
        openSettings()
        // All three platform rows start unpaired because StubRule writes no device credentials.
        compose.onAllNodesWithText("未配对").assertCountEquals(3)
        // Exact matching leaves out 未配对 and 已配对, so index 1 is the second pair button, and the
        // checks below tie it to CursorPc.
        compose.onAllNodesWithText("配对")[1].performClick()
        waitForText("Cursor PC 配对成功")
        assertTrue(stub.prefs.isPaired(RemotePlatform.CursorPc))
        assertFalse(stub.prefs.isPaired(RemotePlatform.Cursor))
        compose.onAllNodesWithText("已配对").assertCountEquals(1)

        // With a wrong token the server answers 401 before it reaches its pair route, so Cursor
        // must stay unpaired while CursorPc keeps its pairing.
        stub.prefs.webToken = "wrong"
        compose.onAllNodesWithText("配对")[0].performClick()
        waitForText("HTTP 401: invalid web token")
        assertFalse(stub.prefs.isPaired(RemotePlatform.Cursor))

        compose.onNodeWithText("清除全部配对").performClick()
        waitForText("已清除全部配对信息")
        // Clearing resets every row, including CursorPc, which was paired earlier.
        compose.onAllNodesWithText("未配对").assertCountEquals(3)
        assertFalse(stub.prefs.isPaired(RemotePlatform.CursorPc))
    }

    @Test
    fun taskNotificationsShowTheirStateAndAskForThePermission() {
        openSettings()
        compose.onNodeWithText("任务通知未开启").assertExists()
        compose.onNodeWithText("开启通知").performClick()
        val request = shadowOf(activity()).lastRequestedPermission
        // single() also requires that exactly one permission was asked for.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
    }

    @Test
    fun aboutShowsTheAppAndHandsItsIntentsToTheSystem() {
        openSettings()
        compose.onNodeWithText("Alex工作台").assertExists()
        compose.onNodeWithText("1.0.62 (66)").assertExists()
        compose.onNodeWithText("安装 iOS Beta").performClick()
        // nextStartedActivity removes each intent as it is read, so the call below returns the
        // feedback intent and not this one.
        val beta = shadowOf(activity()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, beta.action)
        assertEquals(AppPreferences.APP_INSTALL_PAGE_URL, beta.dataString)
        compose.onNodeWithText("发送反馈邮件").performClick()
        val chooser = shadowOf(activity()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    }
}
