/*
 * Tests TextChatSession directly under runTest. ScriptedLlm's reply waits on a CompletableDeferred
 * that the test completes or fails, which fixes exactly when each reply lands; a recording
 * TtsClient collects what would be spoken. session() builds the chat with replies spoken by
 * default and starts it at once. The cases cover a failed reply, muting while a reply is pending,
 * and reaching the daily limit.
 */
package me.rensalio.xiaotonghua.chat

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import me.rensalio.xiaotonghua.conversation.ConversationHistory
import me.rensalio.xiaotonghua.llm.ChatTurn
import me.rensalio.xiaotonghua.llm.KidFriendlyErrors
import me.rensalio.xiaotonghua.llm.LlmClient
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.voice.TtsClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.HostRunner

// Under Robolectric too: kotlinx-coroutines-test looks up Dispatchers.Main, which is Android's.
@RunWith(HostRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class TextChatSessionTest {
    private val history = ConversationHistory()
    private var settings = ParentSettings()
    /**
     * Text passed to speak, in order.
     */
    private val spoken = mutableListOf<String>()
    private val tts = object : TtsClient {
        override val providerName = "recording"
        override val isStub = true
        override suspend fun speak(text: String) { spoken += text }
        override fun stop() {}
    }

    private class ScriptedLlm : LlmClient {
        override val providerName = "scripted"
        override val isStub = true
        /**
         * Every reply awaits the current deferred. It must be replaced before the next send,
         * because a completed deferred returns at once.
         */
        var next = CompletableDeferred<String>()
        /**
         * Suspends until the test completes the deferred; an exceptional completion is rethrown
         * from here.
         */
        override suspend fun reply(systemPrompt: String, history: List<ChatTurn>, userText: String) = next.await()
    }

    private fun TestScope.session(llm: LlmClient, onEnd: (List<ChatTurn>) -> Unit = {}) = TextChatSession(
        llm, tts, "prompt", backgroundScope, { settings }, history,
        onUsageTick = { settings = settings.copy(usedSecondsToday = settings.usedSecondsToday + it) },
        speakRepliesDefault = true,
        onBeforeHistoryClear = onEnd,
    ).also { it.start() }

    /**
     * Throws ClassCastException once the chat has left the Active state.
     */
    private val TextChatSession.active get() = state.value as TextChatState.Active

    @Test
    fun failedReplyLeavesNoHalfTurnAndShowsTheHint() = runTest {
        val llm = ScriptedLlm()
        val chat = session(llm)
        chat.send("你好")
        // Lets send reach the LLM call, so the reply is pending before the deferred is failed.
        runCurrent()
        // A failure whose message is a KidFriendlyErrors text is shown as that text.
        llm.next.completeExceptionally(RuntimeException(KidFriendlyErrors.RATE_LIMIT))
        runCurrent()
        // The child's line is not stored when its reply fails, so the history gains no half turn.
        assertTrue(history.isEmpty())
        assertEquals(KidFriendlyErrors.RATE_LIMIT, chat.active.statusHint)
        assertEquals(TextChatPhase.WaitingForChild, chat.active.phase)
        // A raw message is never shown.
        llm.next = CompletableDeferred()
        chat.send("再来")
        runCurrent()
        // Any other message is replaced: "HTTP 500 internal" is shown as STUCK.
        llm.next.completeExceptionally(RuntimeException("HTTP 500 internal"))
        runCurrent()
        assertEquals(KidFriendlyErrors.STUCK, chat.active.statusHint)
    }

    @Test
    fun mutingWhileThinkingKeepsThatReplySilent() = runTest {
        val llm = ScriptedLlm()
        val chat = session(llm)
        chat.send("讲个故事")
        runCurrent()
        assertEquals(TextChatPhase.Thinking, chat.active.phase)
        // Muting happens while the reply is still pending.
        chat.setTtsEnabled(false)
        llm.next.complete("从前有一座山")
        runCurrent()
        assertEquals(emptyList<String>(), spoken)
        assertEquals(TextChatPhase.WaitingForChild, chat.active.phase)
        // The reply is still stored, so the history holds the child's line and the reply.
        assertEquals(2, history.size())
    }

    @Test
    fun reachingTheLimitEndsTheChatAfterHandingTheHistoryOn() = runTest {
        // A 1-minute limit with 55 seconds used leaves 5 seconds.
        settings = ParentSettings(dailyLimitMinutes = 1, usedSecondsToday = 55)
        // One stored exchange, so the list handed on has 2 turns.
        history.append("我喜欢恐龙", "恐龙真酷")
        var handed: List<ChatTurn>? = null
        val chat = session(ScriptedLlm(), onEnd = { handed = it })
        // 5,100 ms passes the 5 seconds that were left.
        advanceTimeBy(5_100)
        assertEquals(TextChatState.DailyLimitReached, chat.state.value)
        assertEquals(2, handed!!.size)
        assertTrue(history.isEmpty())
    }
}
