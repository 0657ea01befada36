/*
 * Converts lists of ChatTurn to and from a JSON array of role/text objects, and builds the list to
 * keep on disk. encode writes each turn as an object, and decode hands parsing to
 * TranscriptJsonReader, which reads that same shape back. appendPair and flush trim their result
 * to the last DISK_CAP turns. turnsToRestore picks the shorter window to load into
 * ConversationHistory.
 */
package me.rensalio.xiaotonghua.conversation

import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.llm.ChatTurn

/**
 * 磁盘转写：最多 [DISK_CAP] 条 ChatTurn 的 JSON 编解码与合并。
 * `forget` = `removeKey(PREFS_KEY)`；`flush` 按重叠处合并后取窗口。
 */
object ConversationTranscript {
    const val PREFS_KEY = "conversation_transcript_json"

    const val DISK_CAP = 40

    /** 不在此删除磁盘记录；需要清空请调用 [forget]。 */
    fun retainOnStartup(removeKey: (String) -> Unit) {
    }

    /** 只删转写键 [PREFS_KEY]。 */
    fun forget(removeKey: (String) -> Unit) {
        removeKey(PREFS_KEY)
    }

    fun encode(turns: List<ChatTurn>): String {
        val sb = StringBuilder()
        sb.append('[')
        turns.forEachIndexed { i, t ->
            if (i > 0) sb.append(',')
            sb.append("{\"role\":\"")
            sb.append(roleWire(t.role))
            sb.append("\",\"text\":\"")
            sb.append(escapeJson(t.text))
            sb.append("\"}")
        }
        sb.append(']')
        return sb.toString()
    }

    /**
     * Null or blank input gives an empty list without parsing.
     */
    fun decode(json: String?): List<ChatTurn> {
        if (json.isNullOrBlank()) return emptyList()
        return TranscriptJsonReader(json).readTurns()
    }

    /** 追加一轮后只保留最后 [DISK_CAP] 条。 */
    fun appendPair(
        stored: List<ChatTurn>,
        userText: String,
        assistantText: String,
    ): List<ChatTurn> =
        (stored + ChatTurn(ChatRole.User, userText) + ChatTurn(ChatRole.Assistant, assistantText))
            .takeLast(DISK_CAP)

    /** 要恢复到内存的最后 [ConversationHistory.DEFAULT_MAX_TURNS] 条。 */
    fun turnsToRestore(stored: List<ChatTurn>): List<ChatTurn> =
        stored.takeLast(ConversationHistory.DEFAULT_MAX_TURNS)

    /**
     * [stored] 与 [ram] 按重叠处合并后取最后 [DISK_CAP] 条（重叠不重复）。
     * 例：stored=[A], ram=[A,B] → [A,B]；stored=[A,B], ram=[B,C] → [A,B,C]。
     */
    fun flush(stored: List<ChatTurn>, ram: List<ChatTurn>): List<ChatTurn> {
        // With nothing in memory, stored is returned as is, without trimming to DISK_CAP.
        if (ram.isEmpty()) return stored
        // Memory already forms the tail of storage, for example stored=[A,B,C] and ram=[B,C], so
        // nothing is appended.
        if (stored.endsWith(ram)) return stored.takeLast(DISK_CAP)
        // Tries the longest overlap first. For example, with stored=[A,B] and ram=[B,C,D], overlap
        // 2 fails because [B,C] differs from [A,B], and overlap 1 matches [B], so C and D are
        // appended. When no overlap matches, all of ram is appended.
        var overlap = minOf(stored.size, ram.size)
        while (overlap > 0) {
            if (stored.endsWith(ram.subList(0, overlap))) break
            overlap--
        }
        return (stored + ram.subList(overlap, ram.size)).takeLast(DISK_CAP)
    }

    private fun roleWire(role: ChatRole): String =
        when (role) {
            ChatRole.User -> "user"
            ChatRole.Assistant -> "assistant"
        }

    /**
     * Compares the last suffix.size items with ==; an empty suffix always matches.
     */
    private fun List<ChatTurn>.endsWith(suffix: List<ChatTurn>): Boolean {
        if (suffix.isEmpty()) return true
        if (suffix.size > size) return false
        val start = size - suffix.size
        for (i in suffix.indices) {
            if (this[start + i] != suffix[i]) return false
        }
        return true
    }

    /**
     * Escapes quotes, backslashes and control characters so the text stays inside one JSON string;
     * all other characters pass through unchanged.
     */
    private fun escapeJson(s: String): String {
        val sb = StringBuilder(s.length + 8)
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> if (c.code < 0x20) {
                    sb.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                } else {
                    sb.append(c)
                }
            }
        }
        return sb.toString()
    }

}
