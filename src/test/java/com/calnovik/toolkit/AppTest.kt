package com.calnovik.toolkit

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val stub = StubRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun startsOnTheDeskAndShowsEachTab() {
        compose.onNodeWithText("Mac 轮询 · Cursor Agent").assertExists()
        compose.onNodeWithTag(JackieTab.Pc.name).performClick()
        compose.onNodeWithText("Windows 轮询 · Cursor Agent").assertExists()
        compose.onNodeWithTag(JackieTab.Services.name).performClick()
        compose.onNodeWithText("用户管理").assertExists()
        compose.onNodeWithTag(JackieTab.Settings.name).performClick()
        compose.onNodeWithText("设备配对").assertExists()
    }
}
