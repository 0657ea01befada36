/*
 * Runs a typed chat loop: start opens an Active state from the shared history and launches a
 * one-second usage ticker, and send launches one turn. Each turn shows the child's line, asks the
 * LLM with prior history, records the exchange, and can speak the reply before returning to
 * WaitingForChild. All visible progress goes through one StateFlow, and the turn re-reads the
 * current state after the LLM call and after speaking, so that an end or mode switch made
 * meanwhile is not overwritten. end and the daily-limit path pass the turns to a callback and then
 * clear history, while stopForModeSwitch keeps it.
 */
package me.rensalio.xiaotonghua.chat

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import me.rensalio.xiaotonghua.conversation.ConversationHistory
import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.llm.ChatTurn
import me.rensalio.xiaotonghua.llm.KidFriendlyErrors
import me.rensalio.xiaotonghua.llm.LlmClient
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.voice.TtsClient

/**
 * Text-in → LLM reply → (optional) local TTS speak-back. No STT, no wake word.
 * Keeps [ConversationHistory] across mode switches so context is preserved.
 */
class TextChatSession(
    private val llm: LlmClient,
    private val tts: TtsClient?,
    private val systemPrompt: String,
    private val scope: CoroutineScope,
    private val settings: () -> ParentSettings,
    private val history: ConversationHistory,
    private val onUsageTick: (seconds: Long) -> Unit = {},
    private val speakRepliesDefault: Boolean = true,
    /** Run before clearing [history] so session memory can be persisted. */
    private val onBeforeHistoryClear: (List<ChatTurn>) -> Unit = {},
) {
    private val _state = MutableStateFlow<TextChatState>(TextChatState.Idle)
    val state: StateFlow<TextChatState> = _state.asStateFlow()

    // Holds the speak-back choice apart from the state, and is forced false whenever there is no
    // TTS client.
    private var ttsEnabled = speakRepliesDefault && tts != null
    private var turnJob: Job? = null
    private var usageJob: Job? = null

    fun start() {
        // Calling start while already in chat returns without touching the state, so the current
        // bubbles and TTS choice are kept.
        if (_state.value.isInChat()) return
        if (settings().isOverDailyLimit) {
            _state.value = TextChatState.DailyLimitReached
            return
        }
        // Each new start resets the speak-back toggle to the default and drops a choice made in an
        // earlier session.
        ttsEnabled = speakRepliesDefault && tts != null
        _state.value = TextChatState.Active(
            bubbles = history.toBubbles(MAX_VISIBLE_BUBBLES),
            phase = TextChatPhase.WaitingForChild,
            ttsEnabled = ttsEnabled,
        )
        // The ticker loops only while the state reports isInChat, so it is launched after Active
        // is set.
        startUsageTicker()
    }

    /** Send one line of text. Ignored while a turn is in flight. */
    fun send(userText: String) {
        val text = userText.trim()
        if (text.isEmpty()) return
        val active = _state.value as? TextChatState.Active ?: return
        // Lines typed during Thinking or Speaking are dropped, not queued.
        if (active.phase != TextChatPhase.WaitingForChild) return
        if (settings().isOverDailyLimit) {
            endForDailyLimit()
            return
        }
        turnJob?.cancel()
        turnJob = scope.launch {
            try {
                // If 20 bubbles are already shown, adding the child's line drops the oldest one,
                // so 20 remain.
                val withUser = (active.bubbles + TextChatBubble(ChatRole.User, text)).takeLast(MAX_VISIBLE_BUBBLES)
                _state.value = active.copy(
                    bubbles = withUser,
                    phase = TextChatPhase.Thinking,
                    statusHint = "",
                )
                // The snapshot is taken before append, so the new text goes in separately and is
                // not sent twice.
                val reply = llm.reply(systemPrompt, history.snapshot(), text)
                history.append(text, reply)
                val next = (withUser + TextChatBubble(ChatRole.Assistant, reply)).takeLast(MAX_VISIBLE_BUBBLES)
                // If the state left Active during the call, the reply is not shown, but
                // history.append has already recorded it.
                val latest = _state.value as? TextChatState.Active ?: return@launch
                // The toggle is read from the latest state, so a change made while Thinking still
                // applies.
                val speak = latest.ttsEnabled && tts != null
                _state.value = latest.copy(
                    bubbles = next,
                    phase = if (speak) TextChatPhase.Speaking else TextChatPhase.WaitingForChild,
                    statusHint = "",
                )
                if (speak) {
                    // Speech failures are ignored; cancellation still propagates.
                    try {
                        tts!!.speak(reply)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Throwable) {
                    }
                    val afterSpeak = _state.value as? TextChatState.Active ?: return@launch
                    // The phase moves back only if it is still Speaking, because stopSpeaking may
                    // have switched it already.
                    if (afterSpeak.phase == TextChatPhase.Speaking) {
                        _state.value = afterSpeak.copy(phase = TextChatPhase.WaitingForChild)
                    }
                }
            } catch (t: Throwable) {
                // Cancellation from end, a mode switch or the limit is rethrown so it is not shown
                // as an error.
                if (t is CancellationException) throw t
                val msg = KidFriendlyErrors.forDisplay(t)
                val cur = _state.value as? TextChatState.Active
                if (cur != null) {
                    _state.value = cur.copy(phase = TextChatPhase.WaitingForChild, statusHint = msg)
                } else {
                    // Failed is used only when the error arrives after the state has left Active.
                    _state.value = TextChatState.Failed(msg)
                }
            }
        }
    }

    fun setTtsEnabled(enabled: Boolean) {
        ttsEnabled = enabled && tts != null
        _state.update { cur ->
            if (cur !is TextChatState.Active) {
                cur
            } else {
                // Turning speech off stops playback but leaves the phase as it is; the turn's
                // check after speak moves it back.
                if (!ttsEnabled) tts?.stop()
                cur.copy(ttsEnabled = ttsEnabled)
            }
        }
    }

    fun stopSpeaking() {
        tts?.stop()
        _state.update { cur ->
            if (cur !is TextChatState.Active || cur.phase != TextChatPhase.Speaking) {
                cur
            } else {
                cur.copy(phase = TextChatPhase.WaitingForChild)
            }
        }
    }

    /** User left 文字对话. In-memory context is discarded. */
    fun end() {
        stopPipeline()
        // The callback gets the turns before the clear, and runCatching swallows its exceptions so
        // history is still cleared.
        notifyHistoryClearing()
        history.clear()
        _state.value = TextChatState.Idle
    }

    /** Switching to voice mode: stop pipeline but keep history for the voice conversation. */
    fun stopForModeSwitch() {
        stopPipeline()
        // Preserve history for voice mode
        _state.value = TextChatState.Idle
    }

    fun dismissLimit() {
        // Only the two terminal states are dismissed, and an Active chat is left alone.
        if (_state.value is TextChatState.DailyLimitReached || _state.value is TextChatState.Failed) {
            _state.value = TextChatState.Idle
        }
    }

    private fun endForDailyLimit() {
        stopPipeline()
        notifyHistoryClearing()
        history.clear()
        _state.value = TextChatState.DailyLimitReached
    }

    private fun notifyHistoryClearing() {
        val turns = history.snapshot()
        runCatching { onBeforeHistoryClear(turns) }
    }

    private fun stopPipeline() {
        turnJob?.cancel()
        turnJob = null
        usageJob?.cancel()
        usageJob = null
        // Playback is stopped after both jobs are cancelled, so a cancelled turn cannot start
        // speaking again.
        tts?.stop()
    }

    private fun startUsageTicker() {
        usageJob?.cancel()
        usageJob = scope.launch {
            while (isActive && _state.value.isInChat()) {
                // Usage is reported one second after each delay, so a session shorter than a
                // second reports nothing.
                delay(1000L)
                onUsageTick(1)
                if (settings().isOverDailyLimit) {
                    endForDailyLimit()
                    return@launch
                }
            }
        }
    }

    private companion object {
        /**
         * Caps the visible bubbles both when the chat is rebuilt from history on start and on
         * every turn.
         */
        const val MAX_VISIBLE_BUBBLES = 20
    }
}
