package ch.ytdl.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts MainActivity in Robolectric as a launcher does or, with -Dytdl.share="…", as a share of that
 * text; waits until the check it starts is done and prints the screen's texts. Not part of the plain
 * test run: mvn -B -q test -Dtest=StartApp -Dytdl.share="…" -Dytdlp.library=FOLDER
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val share = System.getProperty("ytdl.share")
        val intent = if (share == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)
        }
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        compose.waitForIdle()
        compose.waitUntil(60_000) {
            compose.onAllNodesWithText("Videoinformationen werden geladen …").fetchSemanticsNodes().isEmpty()
        }
        printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.EditableText)?.takeIf { it.isNotEmpty() }?.let { println(it) }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it) }
        node.children.forEach(::printTexts)
    }
}
