/*
 * Data is seeded before launch so that the first load of every tab already finds it. Each tab is
 * selected by its JackieTab tag and left to settle. The window's decor view is then drawn into a
 * PNG, and every visible text is collected by walking the semantics tree from the root.
 */
package com.calnovik.toolkit

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: MainActivity under Robolectric against the stand-in server, seeded with
 * tasks in each status, users and schools. It walks each tab once, writes target/screens/<tab>.png
 * and prints what each tab shows. Run it with `mvn test -Dtest=StartApp`; the plain test run skips it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : StubbedAppTest() {
    @Test
    fun walkEachTab() {
        // This gives five tasks per prefix. Only the done task gets feedback and only the failed
        // one gets an error. For other statuses takeIf yields null, and seedTask then leaves that
        // field out.
        listOf("queued", "running", "paused", "done", "failed").forEach { status ->
            server.seedTask("cursor", "a $status task on the Mac", status, feedback = "feedback of the $status task".takeIf { status == "done" }, error = "exit 1".takeIf { status == "failed" })
            server.seedTask("cursor-pc", "a $status task on the PC", status)
        }
        // The school is seeded first because seedUser looks up school names among the schools
        // already seeded. Without it, the id "11" would be shown as the name.
        server.seedSchool("11", "North Club")
        server.seedUser(1, "alice", "Alice", "13800000001", listOf("11"))
        launch()
        waitForText("a queued task on the Mac")
        val screens = File("target/screens").apply { mkdirs() }
        JackieTab.entries.forEach { tab ->
            compose.onNodeWithTag(tab.name).performClick()
            compose.waitForIdle()
            // The fixed pause sits between two idle waits, so anything posted during the pause is
            // also settled before the view is drawn.
            Thread.sleep(500)
            compose.waitForIdle()
            val file = File(screens, "${tab.name}.png")
            val view = activity().window.decorView
            // The bitmap takes the decor view's size, which under the 3000dp-tall test
            // configuration holds a whole tab.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== ${tab.name} (${file.path}): " + texts(compose.onRoot().fetchSemanticsNode()).joinToString(" | "))
        }
    }

    /**
     * Collects text depth first, each node's own text ahead of its children's. Nodes without a
     * Text property add nothing, and blank strings are dropped.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text }.filter { it.isNotBlank() } +
            node.children.flatMap { texts(it) }
}
