@file:JvmName("TextChatStateKt")

package me.rensalio.xiaotonghua.chat

/**
 * True only for Active; Failed and DailyLimitReached count as out of chat.
 */
fun TextChatState.isInChat(): Boolean =
    this is TextChatState.Active
