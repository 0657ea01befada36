package me.rensalio.xiaotonghua.conversation

import me.rensalio.xiaotonghua.chat.TextChatBubble
import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.llm.ChatTurn

/**
 * Holds user/assistant [ChatTurn]s for the dialogue, keeping only the last [maxTurns] entries.
 * [toBubbles] gives a (possibly shorter) slice for display.
 */
class ConversationHistory(
    private val maxTurns: Int = DEFAULT_MAX_TURNS,
) {
    /** 在 [append] 中调用（不持 [lock] 回调）。 */
    @Volatile
    private var onPairAppended: ((ChatTurn, ChatTurn) -> Unit)? = null

    /**
     * Guards turns; every read and write of turns goes through this lock.
     */
    private val lock = Any()
    private val turns = mutableListOf<ChatTurn>()

    fun setOnPairAppended(listener: ((ChatTurn, ChatTurn) -> Unit)?) {
        onPairAppended = listener
    }

    fun snapshot(): List<ChatTurn> =
        synchronized(lock) { turns.toList() }

    /** Append one user + assistant pair. */
    fun append(userText: String, assistantText: String) {
        // Turns are built outside the lock so the same objects reach the listener.
        val u = ChatTurn(ChatRole.User, userText)
        val a = ChatTurn(ChatRole.Assistant, assistantText)
        synchronized(lock) {
            turns += u
            turns += a
            // Trim inside the same lock so no reader sees more than maxTurns entries.
            trimLocked()
        }
        // Called after the lock is released, so a listener may call back into this history without
        // deadlock.
        onPairAppended?.invoke(u, a)
    }

    /** 用给定的 turns 替换当前内容，只保留最后 [maxTurns] 条。 */
    fun restore(turns: List<ChatTurn>) {
        synchronized(lock) {
            this.turns.clear()
            // Keeps only the newest maxTurns, e.g. 25 given turns with maxTurns 20 keep the last
            // 20.
            this.turns.addAll(turns.takeLast(maxTurns))
        }
    }

    /** Clear all. */
    fun clear() {
        synchronized(lock) { turns.clear() }
    }

    fun isEmpty(): Boolean = synchronized(lock) { turns.isEmpty() }

    fun size(): Int = synchronized(lock) { turns.size }

    /** Last [maxVisible] messages for on-screen display only. */
    fun toBubbles(maxVisible: Int = DEFAULT_MAX_VISIBLE): List<TextChatBubble> =
        synchronized(lock) {
            // Display slice only; does not change the stored turns.
            turns.takeLast(maxVisible).map { TextChatBubble(it.role, it.text) }
        }

    private fun trimLocked() {
        if (turns.size <= maxTurns) return
        val drop = turns.size - maxTurns
        // Removes from the front so the newest turns stay; e.g. 22 turns with cap 20 drop the
        // first 2.
        repeat(drop) { turns.removeAt(0) }
    }

    companion object {
        const val DEFAULT_MAX_TURNS = 20
        const val DEFAULT_MAX_VISIBLE = 20
    }
}
