package me.rensalio.xiaotonghua.chat

/**
 * Phase of the text chat.
 *
 *  - [WaitingForChild]: idle, awaiting the next utterance.
 *  - [Thinking]: the reply is being prepared.
 *  - [Speaking]: the reply is being spoken.
 */
enum class TextChatPhase { WaitingForChild, Thinking, Speaking }
