@file:JvmName("CallStateKt")

package me.rensalio.xiaotonghua.call

/**
 * True only mid-call; Idle, DailyLimitReached, Ended and Failed all return false.
 */
val CallState.isInCall: Boolean
    get() = this is CallState.Connecting ||
        this is CallState.Listening ||
        this is CallState.Thinking ||
        this is CallState.Speaking
