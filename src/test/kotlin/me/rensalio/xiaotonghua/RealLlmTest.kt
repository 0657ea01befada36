/*
 * Runs the app through its UI against DeepSeekStandIn, a server each test starts, to check four
 * things: chat replies come from the key and base URL saved in the parent settings, a wrong key or
 * a closed server shows a KidFriendlyErrors text, leaving a chat distills ideas into memory, and
 * stored turns seed the next chat. Each key change goes through the settings repository. The test
 * then advances the app's clock until the view model's settings flow carries the change, and only
 * then taps anything. say() types a line, taps send and waits for the chat to return to
 * WaitingForChild.
 */
package me.rensalio.xiaotonghua

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import me.rensalio.xiaotonghua.chat.TextChatPhase
import me.rensalio.xiaotonghua.chat.TextChatState
import me.rensalio.xiaotonghua.di.AppContainer
import me.rensalio.xiaotonghua.llm.KidFriendlyErrors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.DeepSeekStandIn

class RealLlmTest : AppTest() {
    /**
     * The tests expect "sk-good" to be the key this server accepts: saving "sk-wrong" is expected
     * to surface BAD_KEY.
     */
    private val standIn = DeepSeekStandIn(apiKey = "sk-good")
    /**
     * The server is closed after every test, including the first test, which already closes it
     * mid-test to break the network.
     */
    @After
    fun reset() {
        standIn.close()
    }

    /** What a parent does in the settings: the key, and the base URL pointed at the stand-in. */
    private fun useKey(key: String) {
        // Copies the current settings so only the two DeepSeek fields change; save suspends, hence
        // runBlocking.
        runBlocking { app.container.settingsRepository.save(rule.vm.settings.value.copy(deepseekApiKey = key, deepseekBaseUrl = standIn.baseUrl)) }
        // The saved values reach the view model's flow asynchronously; opening a chat before both
        // match could use the previous key or URL.
        rule.advanceUntil { rule.vm.settings.value.let { it.deepseekApiKey == key && it.deepseekBaseUrl == standIn.baseUrl } }
    }

    /**
     * Throws ClassCastException when no text chat is open.
     */
    private val active get() = rule.vm.textChatState.value as TextChatState.Active

    private fun say(line: String) {
        rule.onNode(hasSetTextAction()).performTextInput(line)
        rule.onNodeWithContentDescription("发送").performClick()
        // Returns once the reply has landed and the chat is back to waiting for the child.
        rule.advanceUntil { active.phase == TextChatPhase.WaitingForChild }
    }

    @Test
    fun repliesComeFromTheConfiguredServerAndFailuresAreKidFriendly() {
        useKey("sk-good")
        rule.onNodeWithText("打字跟小安聊").performClick()
        say("我画了一只猫")
        // The expected reply echoes the child's line and a count of earlier turns, 0 here because
        // nothing was stored before this chat.
        rule.onNodeWithText("小安听到你说「我画了一只猫」，我们之前聊了0句。").assertExists()
        rule.onNodeWithText("离开").performClick()

        useKey("sk-wrong")
        rule.onNodeWithText("打字跟小安聊").performClick()
        say("你好")
        rule.onNodeWithText(KidFriendlyErrors.BAD_KEY).assertExists()
        rule.onNodeWithText("离开").performClick()

        useKey("sk-good")
        rule.onNodeWithText("打字跟小安聊").performClick()
        // Closing the server after the chat opens makes the next request fail at the network
        // level, which should map to NETWORK_BROKEN.
        standIn.close()
        say("还在吗")
        rule.onNodeWithText(KidFriendlyErrors.NETWORK_BROKEN).assertExists()
    }

    @Test
    fun endingAChatDistillsIdeasIntoMemory() {
        rule.onNodeWithText("打字跟小安聊").performClick()
        say("我最喜欢恐龙")
        rule.onNodeWithText("离开").performClick()
        // No key is saved yet, so the stub client answers; two seconds lets any distillation
        // finish before checking it produced nothing.
        rule.advance(2_000)
        assertEquals(emptyList<String>(), rule.vm.memoryFacts.value) // the stub LLM distills nothing

        useKey("sk-good")
        rule.onNodeWithText("打字跟小安聊").performClick()
        say("我有一只小狗")
        rule.onNodeWithText("离开").performClick()
        // Distillation runs after leaving, asynchronously, so the test waits for memory to fill
        // instead of checking at once.
        rule.advanceUntil { rule.vm.memoryFacts.value.isNotEmpty() }
        // The first chat's line appears as well, so this distillation covers earlier stored turns
        // too; comparing as sets ignores order.
        assertEquals(setOf("聊过：我最喜欢恐龙", "聊过：我有一只小狗"), rule.vm.memoryFacts.value.toSet())

        // The screen going away with the chat still open (the host clears the activity's view models).
        rule.onNodeWithText("打字跟小安聊").performClick()
        say("我会骑车")
        // Clearing the store clears CallViewModel while the chat is still open.
        rule.activity.viewModelStore.clear()
        // Reads the container's repository because rule.vm would now build a fresh view model.
        rule.advanceUntil { "聊过：我会骑车" in app.container.memoryRepository.facts.value }
    }

    @Test
    fun storedTurnsOpenTheNextChat() {
        useKey("sk-good")
        rule.onNodeWithText("打字跟小安聊").performClick()
        say("我叫小明")
        rule.onNodeWithText("离开").performClick()
        // What a new process finds on disk.
        assertEquals(2, AppContainer(app).transcriptRepository.loadForSession().size)

        rule.onNodeWithText("打字跟小安聊").performClick()
        assertEquals(2, active.bubbles.size)
        say("你还记得我吗")
        // The count of 2 shows the stored turns were passed as history.
        rule.onNodeWithText("小安听到你说「你还记得我吗」，我们之前聊了2句。").assertExists()
        // Drains every recorded request with a zero wait; generateSequence stops at the first
        // null. Requests containing 小安脑 are skipped, and last picks the most recent remaining
        // request, the one for 你还记得我吗.
        val first = generateSequence { standIn.server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }
            .map { it.body.readUtf8() }.last { !it.contains("小安脑") }
        assertTrue(first.contains("我叫小明"))
    }
}
