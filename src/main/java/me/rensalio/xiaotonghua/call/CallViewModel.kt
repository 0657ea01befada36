/*
 * Runs a voice call and a text chat over one shared ConversationHistory, so a conversation carries
 * across when the child switches between the two modes. Each session's own state flow is copied
 * into a StateFlow that the screens observe. Starting either mode first stops the other without
 * clearing history, and reloads the saved transcript if the history is empty. When a conversation
 * ends, its snapshot is written to the transcript store and then condensed by the LLM into ideas
 * for long-term memory, on a scope that outlives viewModelScope.
 */
package me.rensalio.xiaotonghua.call

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import me.rensalio.xiaotonghua.XiaotonghuaApp
import me.rensalio.xiaotonghua.chat.TextChatSession
import me.rensalio.xiaotonghua.chat.TextChatState
import me.rensalio.xiaotonghua.chat.isInChat
import me.rensalio.xiaotonghua.conversation.ConversationHistory
import me.rensalio.xiaotonghua.llm.ChatTurn
import me.rensalio.xiaotonghua.memory.KidBrainDistiller
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.voice.TtsClient

/**
 * Holds the call session (and its coroutine scope) so an active call survives
 * rotation, and surfaces parent settings to the screens.
 */
class CallViewModel(application: Application) : AndroidViewModel(application) {

    private val container = (application as XiaotonghuaApp).container
    private val repo = container.settingsRepository
    private val memoryRepo = container.memoryRepository
    private val transcriptRepository = container.transcriptRepository
    /**
     * Every user/assistant pair added to the shared history is also recorded in the transcript
     * repository, so the stored transcript grows pair by pair during either mode.
     */
    private val conversationHistory = ConversationHistory().apply {
        setOnPairAppended { user, assistant ->
            transcriptRepository.recordPair(user.text, assistant.text)
        }
    }

    /**
     * Until the repository's first value arrives, this holds a default ParentSettings, and the
     * synchronous settings.value reads below see those defaults. WhileSubscribed(5000) keeps the
     * upstream alive for five seconds after the last collector leaves, which covers a rotation.
     */
    val settings = repo.settings.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), ParentSettings(),
    )

    /** Saved long-term memory facts. */
    val memoryFacts = memoryRepo.facts

    private val _callState = MutableStateFlow<CallState>(CallState.Idle)
    val callState: StateFlow<CallState> = _callState.asStateFlow()

    /**
     * Set by startCall and nulled by hangup or a mode switch; the UI reads call progress only
     * through callState.
     */
    private var session: CallSession? = null

    private val _textChatState = MutableStateFlow<TextChatState>(TextChatState.Idle)
    val textChatState: StateFlow<TextChatState> = _textChatState.asStateFlow()

    private var textSession: TextChatSession? = null

    /**
     * Distillation also runs for a conversation that ends in [onCleared], after viewModelScope is
     * cancelled, so it has a scope of its own on the same dispatcher.
     */
    private val distillScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Both session types receive this as onBeforeHistoryClear, so the turns are handed over before
     * the session empties the shared history.
     */
    private val onConversationEnding: (List<ChatTurn>) -> Unit = { snapshot ->
        persistThenDistill(snapshot)
    }

    fun startCall() {
        // The text chat is stopped with history kept, so the call continues the same conversation.
        if (_textChatState.value.isInChat()) endTextKeepHistory()
        // An active call makes this a no-op, so a repeated tap does not create a second session.
        if (_callState.value.isInCall) return
        restoreTranscriptIfRamEmpty()
        val s = settings.value
        val prompt = container.systemPrompt(memoryRepo.currentFacts(), s.childModeEnabled)
        val next = CallSession(
            asr = container.asrClient(s),
            tts = container.ttsClient(s),
            llm = container.llmClient(s),
            systemPrompt = prompt,
            scope = viewModelScope,
            settings = { settings.value },
            history = conversationHistory,
            onUsageTick = { seconds -> viewModelScope.launch { repo.addUsedSeconds(seconds) } },
            onBeforeHistoryClear = onConversationEnding,
        )
        session = next
        // Mirrors the session's state into _callState, so the UI follows the session without
        // holding a reference to it.
        viewModelScope.launch { next.state.collect { _callState.value = it } }
        next.start()
    }

    fun hangup() {
        session?.hangup(EndReason.ChildHangup)
        session = null
    }

    fun switchCallToText() {
        // With no call state and no session there is nothing to stop, so this is just a plain
        // start.
        if (!_callState.value.isInCall && session == null) {
            startTextChat()
            return
        }
        endCallKeepHistory()
        startTextChat()
    }

    /** Open a text chat that starts silent; voice playback is opt-in. */
    fun startTextChat() {
        if (_callState.value.isInCall) endCallKeepHistory()
        if (_textChatState.value.isInChat()) return
        restoreTranscriptIfRamEmpty()
        val s = settings.value
        // Without a Bailian key, tts is null and the text chat cannot speak its replies.
        val tts = if (s.hasBailianKey) container.ttsClient(s) else null
        val prompt = container.systemPrompt(memoryRepo.currentFacts(), s.childModeEnabled)
        val next = TextChatSession(
            llm = container.llmClient(s),
            tts = tts,
            systemPrompt = prompt,
            scope = viewModelScope,
            settings = { settings.value },
            history = conversationHistory,
            onUsageTick = { seconds -> viewModelScope.launch { repo.addUsedSeconds(seconds) } },
            speakRepliesDefault = false,
            onBeforeHistoryClear = onConversationEnding,
        )
        textSession = next
        viewModelScope.launch { next.state.collect { _textChatState.value = it } }
        next.start()
    }

    fun switchTextToCall() {
        if (!_textChatState.value.isInChat() && textSession == null) {
            startCall()
            return
        }
        endTextKeepHistory()
        startCall()
    }

    fun sendText(message: String) {
        textSession?.send(message)
    }

    fun setTextTtsEnabled(enabled: Boolean) {
        textSession?.setTtsEnabled(enabled)
    }

    fun stopTextSpeaking() {
        textSession?.stopSpeaking()
    }

    fun endTextChat() {
        textSession?.end()
        textSession = null
        // The state is reset here directly, without waiting for the session's own flow to report
        // it.
        _textChatState.value = TextChatState.Idle
    }

    /** User acknowledged the daily-limit gate — return to the idle state. */
    fun dismissGate() {
        // Any leftover turns are saved and distilled before clearing, so the next conversation
        // after the gate starts empty.
        if (!conversationHistory.isEmpty()) {
            persistThenDistill(conversationHistory.snapshot())
            conversationHistory.clear()
        }
        session?.dismissLimit()
        textSession?.dismissLimit()
        // Only terminal call states go back to Idle; for example, an ongoing call is left as it
        // is.
        if (_callState.value is CallState.DailyLimitReached ||
            _callState.value is CallState.Failed ||
            _callState.value is CallState.Ended
        ) {
            _callState.value = CallState.Idle
        }
        // Only DailyLimitReached and Failed text states are reset here.
        if (_textChatState.value is TextChatState.DailyLimitReached ||
            _textChatState.value is TextChatState.Failed
        ) {
            _textChatState.value = TextChatState.Idle
        }
    }

    fun saveSettings(update: ParentSettings) {
        viewModelScope.launch { repo.save(update) }
    }

    fun addMemoryFact(raw: String): Boolean = memoryRepo.addFact(raw)

    fun updateMemoryFact(index: Int, raw: String): Boolean = memoryRepo.updateFact(index, raw)

    fun deleteMemoryFact(index: Int): Boolean = memoryRepo.deleteFact(index)

    /** Clears long-term memory, the stored transcript and the in-memory history. */
    fun clearKidBrain() {
        // Clears long-term facts, the stored transcript and the RAM history, so
        // restoreTranscriptIfRamEmpty has nothing to reload afterwards.
        memoryRepo.clearAll()
        transcriptRepository.forget()
        conversationHistory.clear()
    }

    fun ttsClientFor(settings: ParentSettings): TtsClient = container.ttsClient(settings)

    /**
     * After the conversation ends, condense the session transcript into
     * a few short idea strings for the child's long-term memory.
     */
    private fun scheduleKidBrainDistill(turns: List<ChatTurn>) {
        // An empty snapshot means there is nothing to distill, so no coroutine is launched.
        if (turns.isEmpty()) return
        distillScope.launch {
            // Any failure in distillation is swallowed so it cannot crash the distill scope;
            // memory is simply left unchanged.
            runCatching {
                val s = settings.value
                // Distillation needs a DeepSeek key. Without one, memory stays unchanged.
                if (!s.hasDeepSeekKey) return@runCatching
                val llm = container.llmClient(s)
                if (KidBrainDistiller.shouldSkipDistill(llm.isStub, turns)) {
                    return@runCatching
                }
                val userMsg = KidBrainDistiller.buildDistillUserMessage(turns)
                // When the distiller builds an empty message from the turns, no LLM call is made.
                if (userMsg.isEmpty()) return@runCatching
                val raw = llm.reply(
                    systemPrompt = KidBrainDistiller.DISTILL_SYSTEM_PROMPT,
                    history = emptyList(),
                    userText = userMsg,
                )
                val ideas = KidBrainDistiller.parseIdeas(raw)
                // A reply that yields no ideas leaves memory untouched.
                if (ideas.isEmpty()) return@runCatching
                memoryRepo.addIdeas(ideas)
            }
        }
    }

    /** Commit disk then distill from the same snapshot. */
    private fun persistThenDistill(snapshot: List<ChatTurn>) {
        // The transcript is written first, so the disk copy exists even if distillation later
        // fails or is skipped.
        transcriptRepository.flush(snapshot)
        scheduleKidBrainDistill(snapshot)
    }

    private fun restoreTranscriptIfRamEmpty() {
        if (conversationHistory.isEmpty()) {
            // Only an empty history is refilled. A history that already holds turns from the other
            // mode is kept as is, and the stored transcript is not loaded on top of it.
            conversationHistory.restore(transcriptRepository.loadForSession())
        }
    }

    private fun endCallKeepHistory() {
        // Uses stopForModeSwitch rather than hangup, and sets callState to Idle here directly, so
        // the session is dropped while the shared history stays in place for the next mode.
        session?.stopForModeSwitch()
        session = null
        _callState.value = CallState.Idle
    }

    private fun endTextKeepHistory() {
        textSession?.stopForModeSwitch()
        textSession = null
        _textChatState.value = TextChatState.Idle
    }

    override fun onCleared() {
        // Only the first matching branch runs. An open text chat is ended; otherwise a call is
        // hung up with ParentStop; otherwise any leftover history is persisted and distilled here,
        // which is why distillScope must outlive viewModelScope.
        when {
            textSession != null -> {
                textSession?.end()
                textSession = null
            }
            session != null -> {
                session?.hangup(EndReason.ParentStop)
                session = null
            }
            !conversationHistory.isEmpty() -> {
                persistThenDistill(conversationHistory.snapshot())
                conversationHistory.clear()
            }
        }
        super.onCleared()
    }
}
