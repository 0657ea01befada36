package me.rensalio.xiaotonghua.llm

/** One line of the conversation; equal turns compare equal (the transcript merge relies on it). */
data class ChatTurn(val role: ChatRole, val text: String)
