/*
 * Turns failures into one of a fixed set of child-facing Chinese messages. forDisplay shows an
 * exception's own message only when, after trimming, it exactly equals one of these constants; any
 * other message, including a null or blank one, falls back to STUCK.
 */
package me.rensalio.xiaotonghua.llm

/** Short, warm copy for kids (Chinese). Never show raw API or SDK messages in the UI. */
object KidFriendlyErrors {
    const val RATE_LIMIT = "现在打电话的人有点多，稍等一会儿再试。"
    const val NETWORK_SLOW = "网络有点慢或不稳，等一会儿再打给小安吧。"
    const val NETWORK_BROKEN = "电话线好像断了一下，稍后再试一次好不好？"
    const val LINE_KNOT = "电话线好像打了个结，稍后再试一次好不好？"
    const val MISSING_KEY = "小安还没准备好。请爸爸妈妈从那扇门进去帮帮忙。"
    const val BAD_KEY = "小安这边接不上，请爸爸妈妈看一看。"
    const val STUCK = "小安刚才卡住了，再试一次吧"
    const val EMPTY_REPLY = "小安想了一下，可是没说出来。我们再试一次好不好？"
    const val LISTEN_TIMEOUT = "小安没听清，你再说一次好不好？"

    fun httpOther(code: Int): String = LINE_KNOT

    fun forDisplay(error: Throwable): String {
        val message = error.message?.trim().orEmpty()
        return if (isSafeToShow(message)) message else STUCK
    }

    fun isSafeToShow(message: String?): Boolean {
        val text = message?.trim().orEmpty()
        if (text.isEmpty()) return false
        // The match is on the whole string, so a message that only contains a constant, such as
        // one with a prefix added, is rejected.
        return when (text) {
            RATE_LIMIT,
            NETWORK_SLOW,
            NETWORK_BROKEN,
            LINE_KNOT,
            MISSING_KEY,
            BAD_KEY,
            STUCK,
            EMPTY_REPLY,
            LISTEN_TIMEOUT,
            -> true
            else -> false
        }
    }
}
