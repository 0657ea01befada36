package me.rensalio.xiaotonghua

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.HostRunner

/**
 * The start (not part of the test run): Robolectric starts XiaotonghuaApp from the manifest and
 * launches MainActivity, then this prints what the screen shows. `mvn -B -q test -Dtest=AppStart`.
 */
@RunWith(HostRunner::class)
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        // A match-all matcher on the unmerged tree lists every node's text and description, not
        // just the merged ones.
        val nodes = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        println("== ${rule.activity.getString(R.string.app_name)}: what the screen shows ==")
        for (node in nodes) {
            // A node can carry several texts, so each one is printed on its own line.
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("text: $it") }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("image: $it") }
        }
    }
}
