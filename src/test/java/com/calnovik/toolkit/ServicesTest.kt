/*
 * Tests the services tab against the stub server: a built-in service opened in the web view with
 * its token, custom services saved to and deleted from the server, their reload on a new launch,
 * the media URL choice and the user management entry.
 */
package com.calnovik.toolkit

import android.webkit.WebView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ServicesTest : StubbedAppTest() {
    private fun openServices() {
        launch()
        compose.onNodeWithTag(JackieTab.Services.name).performClick()
        waitForText("内置服务")
    }

    /**
     * Fails the test when no WebView is on screen.
     */
    private fun webView(): WebView = webView(activity().window.decorView)!!

    @Test
    fun aBuiltInServiceOpensInTheWebViewWithItsToken() {
        openServices()
        compose.onNodeWithText("个体户 → 有限公司 · 迁移 checklist").performClick()
        compose.waitForIdle()
        val view = webView()
        // A built-in service gets the web token as a token query parameter.
        val url = "${server.baseUrl}/company-flow/?token=${StubRule.TOKEN}"
        assertEquals(url, shadowOf(view).lastLoadedUrl)

        // A page finishing on another URL injects nothing; only the service's own URL gets the
        // script that stores the token.
        shadowOf(view).webViewClient.onPageFinished(view, "https://elsewhere.example/")
        assertNull(shadowOf(view).lastEvaluatedJavascript)
        shadowOf(view).webViewClient.onPageFinished(view, url)
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("sb_company_flow_token','${StubRule.TOKEN}'"))

        // System back goes through the screen's BackHandler to the services list.
        Espresso.pressBack()
        waitForText("内置服务")
    }

    @Test
    fun customServicesLoadSaveOpenAndDelete() {
        openServices()
        // + stays disabled until both the name and the URL are filled.
        compose.onNodeWithText("+").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Docs")
        compose.onNode(hasSetTextAction() and hasText("URL")).performTextInput("docs.example")
        compose.onNodeWithText("+").performClick()
        waitForText("已保存并同步到服务器")
        assertEquals("https://docs.example", server.services().single().getString("url"))
        // The input fields are cleared after saving.
        compose.onNode(hasSetTextAction() and hasText("Docs")).assertDoesNotExist()

        compose.onNodeWithText("Docs").performClick()
        compose.waitForIdle()
        assertEquals("https://docs.example", shadowOf(webView()).lastLoadedUrl)
        // The bar's ← returns to the list with its 我的服务 section.
        compose.onNodeWithText("←").performClick()
        waitForText("我的服务")

        compose.onNode(hasText("Docs") and hasText("https://docs.example")).assertExists()
        deleteButton().performClick()
        waitForText("已更新服务器列表")
        assertTrue(server.services().isEmpty())
    }

    @Test
    fun customServicesSavedEarlierShowOnOpening() {
        openServices()
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Wiki")
        compose.onNode(hasSetTextAction() and hasText("URL")).performTextInput("http://wiki.example")
        compose.onNodeWithText("+").performClick()
        waitForText("已保存并同步到服务器")
        // Closing the scenario ends the activity; the relaunch has to bring the saved entry back,
        // with its scheme kept as typed.
        scenario.close()
        openServices()
        waitForText("http://wiki.example")
    }

    @Test
    fun theMediaEntryFollowsTheLocalMediaSetting() {
        launch()
        val desk = stub.prefs.deskBaseUrl
        // By default the resolver returns the stub base with a trailing slash; once localMediaUrl
        // is set, it returns the desk URL plus /media/.
        assertEquals("${server.baseUrl}/", MediaUrlResolver.resolveMediaUrl(activity(), desk))
        stub.prefs.localMediaUrl = "http://127.0.0.1:9/"
        assertEquals("$desk/media/", MediaUrlResolver.resolveMediaUrl(activity(), desk))
    }

    @Test
    fun theUserManagementCardOpensTheUserScreen() {
        openServices()
        compose.onNodeWithText("用户管理").performClick()
        // The stub holds no users, so the header count is 0.
        waitForText("全部用户 · 0")
    }

    // The delete button is the one button that shows no text.
    private fun deleteButton() = compose.onNode(
        SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
            !SemanticsMatcher.keyIsDefined(SemanticsProperties.Text),
    )
}
