package me.rensalio.xiaotonghua.chat

import me.rensalio.xiaotonghua.llm.ChatRole

/**
 * One bubble in the text chat.
 */
data class TextChatBubble(
    val role: ChatRole,
    val text: String,
)
