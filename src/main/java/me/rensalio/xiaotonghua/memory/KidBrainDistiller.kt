/*
 * Prepares a distillation pass and digests its result. buildDistillUserMessage renders the latest
 * turns as a labelled transcript to send with DISTILL_SYSTEM_PROMPT. parseIdeas turns the model's
 * lines into cleaned, de-duplicated facts, and mergeIdeas folds them into the existing list under
 * LongTermMemory's limits. shouldSkipDistill gates the whole pass for stub clients or empty chats.
 */
package me.rensalio.xiaotonghua.memory

import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.llm.ChatTurn

/** Builds the prompt that distills chat into [LongTermMemory] facts, and parses the model's answer. */
object KidBrainDistiller {

    /**
     * This matches the 0 to 5 line limit stated in the prompt, and parseIdeas enforces it again on
     * whatever the model returns.
     */
    const val MAX_IDEAS_PER_PASS = 5

    /** Only the most recent turns go into a distill prompt, keeping it bounded. */
    const val MAX_CONTEXT_TURNS = 16

    val DISTILL_SYSTEM_PROMPT: String =
        """
        你是「小安脑」蒸馏助手。根据孩子与小安的一小段对话，抽出适合长期记住的稳定成长想法。

        只输出 0～5 行，每行一条短中文想法（尽量不超过 40 字），不要编号、不要引号、不要解释、不要空行。
        若没有值得长期记住的稳定信息，只输出一行：NONE

        只记稳定成长想法：小名或稳定称呼、长期兴趣、孩子喜欢的事物、慢慢形成的偏好。
        不要记：聊天原句或逐字摘抄、一次性心情或情绪、危险或成人话题、自伤/虐待/暴力细节、隐私（全名、地址、学校、电话、照片）、外链或账号。

        不要编造对话里没有的内容。
        """.trimIndent()

    fun buildDistillUserMessage(turns: List<ChatTurn>, maxTurns: Int = MAX_CONTEXT_TURNS): String {
        if (turns.isEmpty()) return ""
        // A negative maxTurns is clamped to 0, so takeLast keeps nothing and only the header line
        // is returned. With 20 turns and the default, turns 5 through 20 are kept.
        val windowed = turns.takeLast(maxTurns.coerceAtLeast(0))
        val transcript = windowed.joinToString("\n") { turn ->
            val label = when (turn.role) {
                ChatRole.User -> "孩子"
                ChatRole.Assistant -> "小安"
            }
            "$label：${turn.text.trim()}"
        }
        return buildString {
            append("请从下面这段对话抽出适合长期记住的短想法：\n\n")
            append(transcript)
        }
    }

    /** Parses model output into at most [MAX_IDEAS_PER_PASS] sanitized facts. */
    fun parseIdeas(raw: String): List<String> {
        if (raw.isBlank()) return emptyList()
        val trimmed = raw.trim()
        // A lone NONE, in any case, means no ideas. NONE lines mixed with real ideas are dropped
        // one by one below.
        if (trimmed.equals("NONE", ignoreCase = true)) return emptyList()
        val lines = trimmed.lineSequence()
            .map { line -> stripListMarker(line) }
            .mapNotNull { line -> LongTermMemory.sanitizeFact(line) }
            .filterNot { line -> line.equals("NONE", ignoreCase = true) }
            .toList()
        // normalizeFacts de-duplicates and caps at 20 before take(5), so the result is the first
        // five distinct lines in the model's order.
        return LongTermMemory.normalizeFacts(lines).take(MAX_IDEAS_PER_PASS)
    }

    /**
     * Existing facts come first, so once the combined distinct list reaches MAX_FACTS, it is the
     * new ideas that get dropped.
     */
    fun mergeIdeas(existing: List<String>, newIdeas: List<String>): List<String> =
        LongTermMemory.normalizeFacts(existing + newIdeas)

    fun shouldSkipDistill(isStubLlm: Boolean, turns: List<ChatTurn>): Boolean =
        isStubLlm || turns.isEmpty()

    private fun stripListMarker(line: String): String {
        var s = line.trim()
        s = s.removePrefix("•").trim()
        s = s.removePrefix("-").trim()
        s = s.removePrefix("*").trim()
        // Removes a leading number followed by '.', ')' or '、', so "2) cats" becomes "cats".
        // Markers are stripped in this fixed order: "- 1. x" loses both markers, but "1. - x"
        // keeps its dash.
        s = s.replace(Regex("^\\d+[.)、]\\s*"), "").trim()
        return s
    }
}
