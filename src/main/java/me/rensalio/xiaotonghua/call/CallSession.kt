package me.rensalio.xiaotonghua.call

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import me.rensalio.xiaotonghua.conversation.ConversationHistory
import me.rensalio.xiaotonghua.llm.ChatTurn
import me.rensalio.xiaotonghua.llm.KidFriendlyErrors
import me.rensalio.xiaotonghua.llm.LlmClient
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.voice.AsrClient
import me.rensalio.xiaotonghua.voice.TtsClient

/**
 * Sequences a voice call: listen -> ASR final -> LLM -> TTS -> repeat, after a short
 * connect delay. Meters call time once per second and ends the call when the daily
 * limit is exceeded. The UI observes the resulting [CallState].
 */
class CallSession(
    private val asr: AsrClient,
    private val tts: TtsClient,
    private val llm: LlmClient,
    /** Fully-composed system prompt, built by the caller. */
    private val systemPrompt: String,
    private val scope: CoroutineScope,
    /** Live parent settings; read for the daily limit. */
    private val settings: () -> ParentSettings,
    /** Multi-turn window for the LLM; cleared when the call is hung up. */
    private val history: ConversationHistory,
    /** Called with 1 for every second of a live call. */
    private val onUsageTick: (Long) -> Unit = {},
    /**
     * Receives the current history right before it is cleared at hang-up. Exceptions
     * thrown by it are ignored and the history is cleared regardless.
     */
    private val onBeforeHistoryClear: (List<ChatTurn>) -> Unit = {}
) {
    private var loopJob: Job? = null
    private var usageJob: Job? = null

    private val _state = MutableStateFlow<CallState>(CallState.Idle)
    val state: StateFlow<CallState> = _state.asStateFlow()

    fun start() {
        // A repeated start during a call is ignored rather than launching a second loop.
        if (_state.value.isInCall) return
        if (settings().isOverDailyLimit) {
            _state.value = CallState.DailyLimitReached
            return
        }
        _state.value = CallState.Connecting
        loopJob = scope.launch {
            // Usage metering starts right away; the conversation loop starts after the connect delay.
            try {
                startUsageTicker()
                delay(CONNECT_MS)
                if (isActive) conversationLoop()
            } catch (cancellation: CancellationException) {
                // Cancellation (hang-up) is not a failure; the final state is set by the canceller.
                throw cancellation
            } catch (error: Throwable) {
                _state.value = CallState.Failed(KidFriendlyErrors.forDisplay(error))
            } finally {
                // This also runs on cancellation. ASR teardown failures are swallowed so that
                // metering is still cancelled.
                tts.stop(); runCatching { asr.stop() }; usageJob?.cancel()
            }
        }
    }

    fun hangup(reason: EndReason = EndReason.ChildHangup) {
        // When hangup is called from inside the loop job, cancelling it is cooperative, so the
        // rest of this function still runs before the next suspension point.
        loopJob?.cancel()
        loopJob = null
        usageJob?.cancel()
        usageJob = null
        tts.stop()
        // Hand the call's history to the caller, then always clear it.
        val transcript = history.snapshot()
        runCatching { onBeforeHistoryClear(transcript) }
        history.clear()
        _state.value = when (reason) {
            EndReason.DailyLimit -> CallState.DailyLimitReached
            else -> CallState.Ended(reason)
        }
        scope.launch {
            delay(RETURN_TO_IDLE_MS)
            // Only Ended falls back to Idle. DailyLimitReached and any newer call state are left
            // alone until dismissLimit or start changes them.
            if (_state.value is CallState.Ended) _state.value = CallState.Idle
        }
    }

    /**
     * Ends the current call and returns to Idle without clearing the history and
     * without invoking [onBeforeHistoryClear].
     */
    fun stopForModeSwitch() {
        loopJob?.cancel()
        loopJob = null
        usageJob?.cancel()
        usageJob = null
        tts.stop()
        // Recognizer teardown runs detached; failures are ignored.
        scope.launch { runCatching { asr.stop() } }
        _state.value = CallState.Idle
    }

    fun dismissLimit() {
        // Only terminal error states are dismissed; a live or ending call is left untouched.
        if (_state.value is CallState.DailyLimitReached || _state.value is CallState.Failed) {
            _state.value = CallState.Idle
        }
    }

    private suspend fun conversationLoop() {
        while (scope.isActive && _state.value.isInCall) {
            // Checked before every listen, so a limit crossed during a reply ends the call before
            // the next turn instead of waiting for the ticker.
            if (settings().isOverDailyLimit) { hangup(EndReason.DailyLimit); return }
            // A null here, from a blank final transcript or an exit without one, restarts
            // listening, and the loop condition re-checks the state first.
            val utterance = listenForUtterance() ?: continue
            _state.value = CallState.Thinking
            // Pass the earlier turns of this call to the LLM along with the new utterance.
            val priorTurns = history.snapshot()
            // The snapshot is taken before the append, so the prior turns never include the
            // utterance passed alongside them.
            val reply = llm.reply(systemPrompt, priorTurns, utterance)
            history.append(utterance, reply)
            _state.value = CallState.Speaking(reply)
            tts.speak(reply)
        }
    }

    private suspend fun listenForUtterance(): String? {
        _state.value = CallState.Listening()
        var final: String? = null
        asr.start(onText = { text, isFinal ->
            if (isFinal) final = text
            else {
                // Partial transcript: only update the shown text while still listening, so a
                // late partial never overwrites a newer state.
                val s = _state.value
                if (s is CallState.Listening) {
                    _state.value = s.copy(partialTranscript = text)
                }
            }
        })
        // Poll for either a final utterance or timeout.
        var waited = 0L
        // The loop also exits once the state leaves Listening, for example after a hang-up sets
        // Ended, so a cancelled call never waits out the timeout.
        while (scope.isActive && final == null && _state.value is CallState.Listening) {
            // No final transcript within the listen window: fail with a kid-friendly message.
            if (waited >= LISTEN_TIMEOUT_MS) {
                runCatching { asr.stop() }
                // This propagates out of the conversation loop to the catch in start, which sets
                // Failed; the finally block there then stops TTS, ASR and metering.
                throw IllegalStateException(KidFriendlyErrors.LISTEN_TIMEOUT)
            }
            // Polling at 50 ms means the timeout fires after about 300 checks (15000 / 50), and a
            // final transcript is noticed within 50 ms.
            delay(50); waited += 50
        }
        runCatching { asr.stop() }
        return final?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** Reports one tick per second of a live call; hangs up once the daily limit is exceeded. */
    private fun startUsageTicker() {
        usageJob?.cancel()
        usageJob = scope.launch {
            // Ticking stops by itself once the state leaves an in-call state, even without
            // cancellation.
            while (isActive && _state.value.isInCall) {
                delay(1_000)
                onUsageTick(1)
                if (settings().isOverDailyLimit) { hangup(EndReason.DailyLimit); return@launch }
            }
        }
    }

    private companion object {
        const val CONNECT_MS = 1_800L          // delay before the conversation starts
        // How long to wait for a final transcript before giving up.
        const val LISTEN_TIMEOUT_MS = 15_000L
        const val RETURN_TO_IDLE_MS = 1_200L   // how long Ended is shown before returning to Idle
    }
}
