/*
 * Drives the text chat through the UI with no key saved, so the stub client supplies the replies.
 * The tests cover sending lines, waiting for each reply, ignoring a blank line, storing the
 * transcript on leaving, and moving between a call and a text chat within one conversation.
 * awaitReply treats the chat as settled when it is waiting for the child and the bubbles come in
 * pairs.
 */
package me.rensalio.xiaotonghua

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import me.rensalio.xiaotonghua.call.CallState
import me.rensalio.xiaotonghua.chat.TextChatPhase
import me.rensalio.xiaotonghua.chat.TextChatState
import org.junit.Assert.assertEquals
import org.junit.Test

class TextChatTest : AppTest() {
    /**
     * Does not wait for the reply; callers follow it with awaitReply where one is expected.
     */
    private fun send(line: String) {
        rule.onNode(hasSetTextAction()).performTextInput(line)
        rule.onNodeWithContentDescription("发送").performClick()
    }

    private fun awaitReply() = rule.advanceUntil {
        (rule.vm.textChatState.value as? TextChatState.Active)?.let {
            // Each send adds the child's bubble, which makes the count odd, and each reply makes
            // it even again. After the first exchange the count is 2, after the second 4.
            it.phase == TextChatPhase.WaitingForChild && it.bubbles.size % 2 == 0
        } == true
    }

    @Test
    fun chatTwoLinesThenLeave() {
        rule.onNodeWithText("打字跟小安聊").performClick()
        send("我今天画了一只猫")
        rule.onNodeWithText("我今天画了一只猫").assertExists()
        awaitReply()
        rule.onNodeWithText("然后呢？我还想听下去。").assertExists()
        send("你叫什么名字")
        awaitReply()
        rule.onNodeWithText("我是小安，是你的大朋友。你今天想聊什么呀？").assertExists()
        // A line of spaces adds no bubble, so the count stays at 4.
        send("   ")
        assertEquals(4, (rule.vm.textChatState.value as TextChatState.Active).bubbles.size)

        rule.onNodeWithText("离开").performClick()
        rule.onNodeWithText("打给小安").assertExists()
        // Leaving stores all four lines in the order they were shown.
        assertEquals(
            listOf("我今天画了一只猫", "然后呢？我还想听下去。", "你叫什么名字", "我是小安，是你的大朋友。你今天想聊什么呀？"),
            app.container.transcriptRepository.loadForSession().map { it.text },
        )
    }

    @Test
    fun callAndTextShareOneConversation() {
        rule.onNodeWithText("打给小安").performClick()
        // Switching to text is tried only once the call has reached Speaking, so the call has
        // already added its turns.
        rule.advanceUntil { rule.vm.callState.value is CallState.Speaking }
        rule.onNodeWithText("改成打字聊").performClick()
        // The stub LLM answers by the number of earlier turns: two came from the call.
        send("我们换成打字吧")
        awaitReply()
        rule.onNodeWithText("听起来你今天过得很认真呀。还想告诉小安一件小事吗？").assertExists()
        send("好的")
        awaitReply()

        rule.onNodeWithText("改成打电话").performClick()
        // Switching back to a call returns the text chat to Idle.
        assertEquals(TextChatState.Idle, rule.vm.textChatState.value)
        rule.advanceUntil { rule.vm.callState.value is CallState.Speaking }
        // Six earlier turns: the call's, then the chat's.
        assertEquals(CallState.Speaking("听起来你今天过得很认真呀。还想告诉小安一件小事吗？"), rule.vm.callState.value)
    }
}
