/*
 * Sealed call states, from idle through listening and speaking to ended or failed, let a when over
 * CallState be exhaustive.
 */
package me.rensalio.xiaotonghua.call

/**
 * Observable state of a call.
 */
sealed interface CallState {
    data object Idle : CallState
    data object Connecting : CallState
    data class Listening(val partialTranscript: String = "") : CallState
    data object Thinking : CallState
    data class Speaking(val line: String) : CallState
    /** The daily limit has been reached. */
    data object DailyLimitReached : CallState
    data class Ended(val reason: EndReason) : CallState
    data class Failed(val message: String) : CallState
}

/**
 * True only for Connecting, Listening, Thinking and Speaking; Idle, DailyLimitReached, Ended and
 * Failed are not.
 */
val CallState.isInCall: Boolean
    get() = this is CallState.Connecting ||
        this is CallState.Listening ||
        this is CallState.Thinking ||
        this is CallState.Speaking
