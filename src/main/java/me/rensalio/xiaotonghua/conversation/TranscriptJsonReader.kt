/*
 * Reads the JSON array written by ConversationTranscript.encode into ChatTurns using one
 * forward-moving cursor. On damaged or unexpected input it stops or skips ahead. readTurns walks
 * the array, parseObject keeps each object's string fields, and parseString decodes escapes. The
 * skip helpers step over any other value. Every method advances the shared index i, so they must
 * be called in input order.
 */
package me.rensalio.xiaotonghua.conversation

import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.llm.ChatTurn

/** Minimal parser for our own [ConversationTranscript] output: [{"role","text"},...]. */
internal class TranscriptJsonReader(private val s: String) {
    /**
     * Each call leaves this cursor just past the text it consumed.
     */
    private var i = 0

    fun readTurns(): List<ChatTurn> {
        skipWs()
        // Input that does not start with '[' after whitespace gives an empty list.
        if (!tryConsume('[')) return emptyList()
        val out = ArrayList<ChatTurn>()
        while (i < s.length) {
            skipWs()
            if (tryConsume(']')) break
            // Commas are just consumed, so missing or repeated commas are tolerated.
            if (tryConsume(',')) continue
            val obj =
                when (peek()) {
                    '{' -> parseObject() ?: break
                    else -> {
                        // Non-object elements are skipped. An element that cannot be skipped ends
                        // parsing, keeping the turns already read.
                        if (!skipValue()) break
                        continue
                    }
                }
            val roleRaw = obj["role"]
            val role =
                when (roleRaw) {
                    "user" -> ChatRole.User
                    "assistant" -> ChatRole.Assistant
                    else -> null
                }
            val text = obj["text"]
            // Drops turns with an unknown role or with missing or blank text; for example,
            // {"role":"system","text":"hi"} yields nothing.
            if (role != null && !text.isNullOrBlank()) {
                out += ChatTurn(role, text)
            }
        }
        return out
    }

    private fun parseObject(): Map<String, String>? {
        if (!tryConsume('{')) return null
        val m = LinkedHashMap<String, String>()
        while (i < s.length) {
            skipWs()
            if (tryConsume('}')) return m
            if (tryConsume(',')) continue
            // A bad key or a missing colon returns the fields read so far.
            val key = parseString() ?: return m
            if (!tryConsume(':')) return m
            skipWs()
            val v = when (peek()) {
                '"' -> parseString() ?: ""
                else -> {
                    // Values that are not strings are skipped, so their keys stay absent.
                    skipValue()
                    continue
                }
            }
            m[key] = v
        }
        return m
    }

    /**
     * Returns null if there is no opening quote, no closing quote, or a cut-off or non-hex escape.
     */
    private fun parseString(): String? {
        skipWs()
        if (peek() != '"') return null
        i++
        val sb = StringBuilder()
        while (i < s.length) {
            val c = s[i++]
            when {
                c == '"' -> return sb.toString()
                c == '\\' -> {
                    if (i >= s.length) return null
                    // An unknown escape letter is kept without its backslash.
                    when (val k = s[i++]) {
                        '"', '\\', '/' -> sb.append(k)
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> {
                            if (i + 4 > s.length) return null
                            val hex = s.substring(i, i + 4)
                            val code = hex.toIntOrNull(16) ?: return null
                            i += 4
                            sb.append(code.toChar())
                        }
                        else -> sb.append(k)
                    }
                }
                else -> sb.append(c)
            }
        }
        return null
    }

    private fun skipValue(): Boolean {
        skipWs()
        return when (peek()) {
            null -> false
            '"' -> parseString() != null
            '{' -> skipContainer('{', '}')
            '[' -> skipContainer('[', ']')
            else -> skipLiteral()
        }
    }

    /**
     * Counts only its own bracket type. Strings are stepped over whole, so brackets inside them do
     * not count; for example, [1,[2]] goes through depths 1, 2, 1, 0.
     */
    private fun skipContainer(open: Char, close: Char): Boolean {
        if (peek() != open) return false
        i++
        var depth = 1
        while (i < s.length && depth > 0) {
            when (s[i]) {
                '"' -> if (parseString() == null) return false
                open -> {
                    depth++
                    i++
                }
                close -> {
                    depth--
                    i++
                }
                else -> i++
            }
        }
        return depth == 0
    }

    /**
     * Consumes a bare token up to a delimiter or whitespace. It returns false when nothing was
     * consumed, such as at a stray '}', which makes readTurns stop instead of looping.
     */
    private fun skipLiteral(): Boolean {
        val start = i
        while (i < s.length) {
            val c = s[i]
            if (c == ',' || c == '}' || c == ']' || c.isWhitespace()) break
            i++
        }
        return i > start
    }

    private fun skipWs() {
        while (i < s.length && s[i].isWhitespace()) i++
    }

    private fun peek(): Char? = if (i < s.length) s[i] else null

    private fun tryConsume(c: Char): Boolean {
        skipWs()
        if (i < s.length && s[i] == c) {
            i++
            return true
        }
        return false
    }
}
