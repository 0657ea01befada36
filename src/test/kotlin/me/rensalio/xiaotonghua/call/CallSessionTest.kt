/*
 * Runs CallSession directly on runTest's virtual clock with stub ASR, TTS and DeepSeek clients, so
 * the time steps are exact. The session reads settings through a lambda over a mutable field. Its
 * usage ticks write back into that field, so the daily-limit check sees usage grow during the
 * call. The shared ConversationHistory lets the tests check what the session handed on and
 * cleared.
 */
package me.rensalio.xiaotonghua.call

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import me.rensalio.xiaotonghua.conversation.ConversationHistory
import me.rensalio.xiaotonghua.llm.ChatTurn
import me.rensalio.xiaotonghua.llm.KidFriendlyErrors
import me.rensalio.xiaotonghua.llm.StubDeepSeekClient
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.voice.AsrClient
import me.rensalio.xiaotonghua.voice.StubAsrClient
import me.rensalio.xiaotonghua.voice.StubTtsClient
import me.rensalio.xiaotonghua.voice.TranscriptListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.HostRunner

// Under Robolectric too: kotlinx-coroutines-test looks up Dispatchers.Main, which is Android's.
@RunWith(HostRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class CallSessionTest {
    /**
     * Shared by the session and the assertions.
     */
    private val history = ConversationHistory()
    /**
     * A var so the session's settings lambda sees each update made by onUsageTick.
     */
    private var settings = ParentSettings()

    /**
     * backgroundScope cancels the session's coroutines when the test ends, so runTest does not
     * wait on them.
     */
    private fun TestScope.session(asr: AsrClient = StubAsrClient(), onEnd: (List<ChatTurn>) -> Unit = {}) =
        CallSession(
            asr, StubTtsClient(), StubDeepSeekClient(), "prompt", backgroundScope, { settings }, history,
            onUsageTick = { settings = settings.copy(usedSecondsToday = settings.usedSecondsToday + it) },
            onBeforeHistoryClear = onEnd,
        )

    @Test
    fun silenceThroughTheListenWindowFailsWithTheListenHint() = runTest {
        // This ASR never calls onText, so the child is never heard.
        val silent = object : AsrClient {
            override val providerName = "silent"
            override val isStub = true
            override suspend fun start(onText: TranscriptListener) {}
            override suspend fun stop() {}
        }
        val call = session(asr = silent)
        call.start()
        // Connecting takes 1,800 ms. At 14,900 ms into listening the call is still Listening, and
        // 200 ms later it has failed, so the listen window ends between those two points.
        advanceTimeBy(1_800 + 14_900)
        assertTrue(call.state.value is CallState.Listening)
        advanceTimeBy(200)
        assertEquals(CallState.Failed(KidFriendlyErrors.LISTEN_TIMEOUT), call.state.value)
    }

    @Test
    fun hangupHandsTheHistoryOnThenClearsIt() = runTest {
        var handed: List<ChatTurn>? = null
        val call = session(onEnd = { handed = it })
        call.start()
        // 1,800 + 1,300 + 450 + 10 = 3,560 ms, enough for the stub ASR and LLM to reach Speaking.
        advanceTimeBy(1_800 + 1_300 + 450 + 10)
        assertTrue(call.state.value is CallState.Speaking)
        call.hangup()
        // The two turns are the child's line and the reply, handed on before the history is
        // cleared.
        assertEquals(2, handed!!.size)
        assertTrue(history.isEmpty())
        assertEquals(CallState.Ended(EndReason.ChildHangup), call.state.value)
        // Ended lasts 1,300 ms and then returns to Idle.
        advanceTimeBy(1_300)
        assertEquals(CallState.Idle, call.state.value)
    }

    @Test
    fun crossingTheLimitDuringACallEndsIt() = runTest {
        // A 1-minute limit with 58 seconds used leaves 2 seconds.
        settings = ParentSettings(dailyLimitMinutes = 1, usedSecondsToday = 58)
        val call = session()
        call.start()
        advanceTimeBy(1_500)
        // runCurrent runs the tasks due at 1,500 ms, which leaves the call still Connecting.
        runCurrent()
        assertEquals(CallState.Connecting, call.state.value)
        advanceTimeBy(1_000)
        assertEquals(CallState.DailyLimitReached, call.state.value)
        // Two more seconds were recorded, taking 58 to exactly 60, when the limit stopped the
        // call.
        assertEquals(60L, settings.usedSecondsToday)
        // Starting again while over the limit goes straight to the gate.
        call.dismissLimit()
        // start checks the limit before anything else, so no clock advance is needed for the state
        // to reach DailyLimitReached.
        call.start()
        assertEquals(CallState.DailyLimitReached, call.state.value)
    }
}
