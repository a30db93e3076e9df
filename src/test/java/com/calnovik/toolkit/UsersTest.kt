/*
 * Seeds two schools and three users, opens user management from the Services tab, and checks what
 * the list, the search, the details-to-editor flow and the grant editor show and store. Every
 * check runs against DeskStubServer's user records, which the grants save changes in place.
 * Buttons without labels are found by the textlessButtons matcher, and their place among such
 * buttons tells them apart.
 */
package com.calnovik.toolkit

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UsersTest : StubbedAppTest() {
    // The screen's search, confirm and cancel buttons carry empty labels, so they are found by place.
    private val textlessButtons = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
        /**
         * The Text property must be exactly one empty string, so a button with no Text property at
         * all does not match.
         */
        SemanticsMatcher.expectValue(SemanticsProperties.Text, listOf(androidx.compose.ui.text.AnnotatedString("")))

    private fun openUsers() {
        server.seedSchool("11", "North Club")
        server.seedSchool("12", "South Club")
        server.seedUser(1, "alice", "Alice", "13800000001", listOf("11"))
        // User 2 is registered in both schools, so its row shows both names run together, as the
        // first test checks.
        server.seedUser(2, "bob", "Bob", "13800000002", listOf("11", "12"))
        server.seedUser(3, "carol", "Carol", "13900000003", emptyList())
        launch()
        compose.onNodeWithTag(JackieTab.Services.name).performClick()
        waitForText("用户管理")
        compose.onNodeWithText("用户管理").performClick()
        // The last user's id appearing means the whole list has loaded.
        waitForText("#3")
    }

    @Test
    fun openingLoadsUsersWithTheirLines() {
        openUsers()
        compose.onNodeWithText("全部用户 · 3").assertExists()
        compose.onNodeWithText("#2").assertExists()
        compose.onNodeWithText("Bob").assertExists()
        compose.onNodeWithText("13800000002").assertExists()
        compose.onNodeWithText("North ClubSouth Club").assertExists()
    }

    @Test
    fun searchLoadsOnlyMatchingUsers() {
        openUsers()
        // The client writes the text right after the limit's digits, so a search starts with no digit.
        compose.onNode(hasSetTextAction()).performTextInput("o")
        // Typing alone does not reload the list; the count changes only after the search button is
        // pressed.
        compose.onNodeWithText("全部用户 · 3").assertExists()
        // The search button is the first button without a label.
        compose.onAllNodes(textlessButtons)[0].performClick()
        waitForText("全部用户 · 2")
        waitForText("#2")
        compose.onNodeWithText("Alice").assertDoesNotExist()
    }

    @Test
    fun tappingAUserOpensDetailsAndThenTheEditor() {
        openUsers()
        compose.onNodeWithText("Alice").performClick()
        waitForText("用户 #1")
        confirm()
        waitForText("更改权限 · #1")
        compose.onNodeWithText("用户 #1").assertDoesNotExist()
    }

    @Test
    fun savingGrantsStoresThemAndUpdatesTheRow() {
        openUsers()
        compose.onNodeWithText("Carol").performClick()
        waitForText("用户 #3")
        confirm()
        waitForText("更改权限 · #3")
        // As the assertions below show, toggles 0, 1 and 4 end up as super admin, admin of school
        // 11 and teacher of school 12.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onAllNodes(isToggleable())[4].performClick()

        // The server rejects the bad token before reaching its grants route, so the save fails and
        // the editor stays open.
        stub.prefs.webToken = "wrong"
        confirm()
        waitForText("HTTP 401: invalid web token")
        compose.onNodeWithText("更改权限 · #3").assertExists()

        stub.prefs.webToken = StubRule.TOKEN
        confirm()
        // The editor closing is the sign that the save went through.
        waitUntil { compose.onAllNodesWithText("更改权限 · #3").fetchSemanticsNodes().isEmpty() }
        // This is the server's own record, so it shows the grants exactly as stored by the PUT.
        val user = server.user(3)!!
        assertTrue(user.getBoolean("isSuperAdmin"))
        assertEquals("11", user.getJSONArray("adminSchoolIds").getString(0))
        assertEquals("12", user.getJSONArray("teacherSchoolIds").getString(0))
        compose.onNodeWithText("11").assertExists()
    }

    // The confirm button is the last empty-labelled button, after the dialog's dismiss button.
    private fun confirm() = compose.onAllNodes(textlessButtons).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
}
