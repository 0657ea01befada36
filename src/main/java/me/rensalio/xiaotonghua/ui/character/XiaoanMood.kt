package me.rensalio.xiaotonghua.ui.character

/** How 小安 looks on screen. */
enum class XiaoanMood { Idle, Ringing, Listening, Speaking, Bye }
