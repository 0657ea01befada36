package me.rensalio.xiaotonghua.llm

/** Who said a turn of the conversation. */
enum class ChatRole { User, Assistant }
