/*
 * Exercises AppUpdateChecker in three ways: check against a MockWebServer that serves version
 * JSON, parse on partial and malformed input, and the parent settings screen showing the network
 * failure text when the server is gone. check compares the installed version code it is given with
 * the remote versionCode.
 */
package me.rensalio.xiaotonghua.update

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.ui.parent.MemoryActions
import me.rensalio.xiaotonghua.ui.parent.ParentSettingsScreen
import me.rensalio.xiaotonghua.voice.StubTtsClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.HostRunner

@RunWith(HostRunner::class)
class AppUpdateCheckerTest {
    @get:Rule
    val rule = createComposeRule()

    private val json = """{"versionCode":6,"versionName":"1.0.4","apkUrl":"https://x/phone.apk","notes":"更稳定"}"""

    @Test
    fun checkAgainstALocalServer() = runBlocking {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(json))
            server.enqueue(MockResponse().setBody(json))
            val url = server.url("/version.json").toString()
            // Installed 5 is below remote 6, so the cast expects UpdateAvailable. Any other result
            // throws ClassCastException and fails the test.
            val newer = AppUpdateChecker.check(5, url) as AppUpdateChecker.CheckResult.UpdateAvailable
            assertEquals("1.0.4", newer.remote.versionName)
            assertEquals("更稳定", newer.remote.notes)
            // Equal codes count as up to date, not as an update.
            assertTrue(AppUpdateChecker.check(6, url) is AppUpdateChecker.CheckResult.UpToDate)
        }
    }

    @Test
    fun parseRules() {
        // A missing versionCode, a negative one and text that isn't JSON all give null rather than
        // an exception.
        assertNull(AppUpdateChecker.parse("""{"versionName":"1.0"}"""))
        assertNull(AppUpdateChecker.parse("""{"versionCode":-2}"""))
        assertNull(AppUpdateChecker.parse("not json"))
        val remote = AppUpdateChecker.parse("""{"versionCode":7,"apkUrl":"https://x/phone.apk"}""")!!
        // With only apkUrl given, the tablet download URL is that same URL, and versionName falls
        // back to the versionCode as text.
        assertEquals("https://x/phone.apk", remote.downloadUrl(isTablet = true))
        assertEquals("7", remote.versionName)
    }

    @Test
    fun screenShowsTheFailureWhenTheServerIsAway() {
        // Starting the server and then shutting it down gives a URL on a local port that no longer
        // accepts connections.
        val closed = MockWebServer().apply { start() }.let { it.url("/version.json").toString().also { _ -> it.shutdown() } }
        rule.setContent {
            ParentSettingsScreen(
                settings = ParentSettings(),
                memoryFacts = emptyList(),
                memory = MemoryActions({ true }, { _, _ -> true }, { true }, {}),
                onSave = {},
                ttsClientFor = { StubTtsClient() },
                checkUpdate = { AppUpdateChecker.check(5, closed) },
                onBack = {},
            )
        }
        rule.onNodeWithText("当前版本：1.0.3").performScrollTo()
        rule.onNodeWithText("检查新版本").performScrollTo().performClick()
        // The failure text appears only once the check has returned, so this polls for it for up
        // to 10 seconds.
        rule.waitUntil(10_000) { rule.onAllNodesWithTextExists("网络有点问题，过一会儿再检查更新。") }
    }

    /**
     * Returns a Boolean instead of asserting, so waitUntil can keep polling while no node matches
     * yet.
     */
    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextExists(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
}
