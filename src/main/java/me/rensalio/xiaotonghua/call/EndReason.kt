package me.rensalio.xiaotonghua.call

/**
 * Why a call reached Ended; failures use CallState.Failed instead.
 */
enum class EndReason {
    /** The child hung up. */
    ChildHangup,
    /** The daily limit was reached. */
    DailyLimit,
    /** The parent stopped the service. */
    ParentStop,
}
