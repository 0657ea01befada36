/*
 * Models the text chat screen as one of four states; only Active holds bubbles, phase, the speech
 * toggle and a hint.
 */
package me.rensalio.xiaotonghua.chat

sealed interface TextChatState {
    data object Idle : TextChatState

    data class Active(
        val bubbles: List<TextChatBubble> = emptyList(),
        val phase: TextChatPhase = TextChatPhase.WaitingForChild,
        /** 语音朗读开关；关则不朗读。 */
        val ttsEnabled: Boolean = true,
        /** 当前的短提示，可为空。 */
        val statusHint: String = "",
    ) : TextChatState

    data class Failed(val message: String) : TextChatState

    /** 已达每日上限。 */
    data object DailyLimitReached : TextChatState
}

/**
 * True for Active alone; Idle, Failed and DailyLimitReached all count as out of chat.
 */
fun TextChatState.isInChat(): Boolean =
    this is TextChatState.Active
