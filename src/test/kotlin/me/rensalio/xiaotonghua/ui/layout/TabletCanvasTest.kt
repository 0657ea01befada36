/*
 * Checks that TabletCanvas scales its content to the largest area with the design's proportions
 * that fits inside the parent, and centres it there, by measuring a tagged box that fills the
 * content slot.
 */
package me.rensalio.xiaotonghua.ui.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.HostRunner

@RunWith(HostRunner::class)
class TabletCanvasTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    @Config(qualifiers = "w1280dp-h900dp")
    fun theDesignFillsTheFittedAreaOfASmallerWindow() {
        rule.setContent {
            Box(Modifier.size(960.dp, 800.dp)) {
                TabletCanvas { Box(Modifier.fillMaxSize().testTag("design")) }
            }
        }
        // 960×800 dp fits the 1280×800 design at 0.75: 960×600 dp, centred.
        val bounds = rule.onNodeWithTag("design").getBoundsInRoot()
        // The scale is the smaller of 960/1280 = 0.75 and 800/800 = 1. The 200 dp left over
        // vertically splits into 100 above and 100 below.
        assertEquals(listOf(0f, 100f, 960f, 700f), listOf(bounds.left, bounds.top, bounds.right, bounds.bottom).map { it.value })
    }
}
