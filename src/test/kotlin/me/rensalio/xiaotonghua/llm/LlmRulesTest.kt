/*
 * Checks rules that need no UI: mapping HTTP statuses and IO errors to KidFriendlyErrors, parsing
 * distilled ideas, merging and capping transcripts, decoding malformed transcripts, and adding
 * memory to the system prompt. Each assertion feeds a literal input and compares the exact output.
 */
package me.rensalio.xiaotonghua.llm

import java.io.IOException
import java.net.SocketTimeoutException
import me.rensalio.xiaotonghua.conversation.ConversationTranscript
import me.rensalio.xiaotonghua.memory.KidBrainDistiller
import me.rensalio.xiaotonghua.memory.LongTermMemory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import stubs.HostRunner

// Under Robolectric: OkHttp, loaded with DeepSeekClient, takes the Android jar on the class path for
// a device.
@RunWith(HostRunner::class)
class LlmRulesTest {
    /**
     * Short builders for user and assistant turns, to keep the expected lists readable.
     */
    private fun u(t: String) = ChatTurn(ChatRole.User, t)
    private fun a(t: String) = ChatTurn(ChatRole.Assistant, t)

    @Test
    fun failuresMapToKidFriendlyTexts() {
        assertEquals(KidFriendlyErrors.BAD_KEY, DeepSeekClient.messageForStatus(401))
        assertEquals(KidFriendlyErrors.BAD_KEY, DeepSeekClient.messageForStatus(403))
        assertEquals(KidFriendlyErrors.RATE_LIMIT, DeepSeekClient.messageForStatus(429))
        // Any status without its own text goes through httpOther with the code, 502 here.
        assertEquals(KidFriendlyErrors.httpOther(502), DeepSeekClient.messageForStatus(502))
        // A timeout maps to NETWORK_SLOW; any other IOException maps to NETWORK_BROKEN.
        assertEquals(KidFriendlyErrors.NETWORK_SLOW, DeepSeekClient.messageForIo(SocketTimeoutException()))
        assertEquals(KidFriendlyErrors.NETWORK_BROKEN, DeepSeekClient.messageForIo(IOException("reset")))
        // A kid-friendly message carried by LlmFailure is displayed unchanged.
        assertEquals(KidFriendlyErrors.BAD_KEY, KidFriendlyErrors.forDisplay(DeepSeekClient.LlmFailure(KidFriendlyErrors.BAD_KEY)))
    }

    @Test
    fun distilledIdeasAreParsed() {
        // A reply of none, with spaces around it, gives no ideas; so does a NONE line in the next
        // case.
        assertEquals(emptyList<String>(), KidBrainDistiller.parseIdeas(" none "))
        // Number and dash prefixes are stripped from each line.
        assertEquals(listOf("喜欢恐龙", "爱画画"), KidBrainDistiller.parseIdeas("1. 喜欢恐龙\n- 爱画画\nNONE"))
        // Seven bullet lines with 一 repeated: the duplicate is dropped and the six distinct ideas
        // are cut to five.
        val many = (listOf("一", "一") + listOf("二", "三", "四", "五", "六")).joinToString("\n") { "• $it" }
        assertEquals(listOf("一", "二", "三", "四", "五"), KidBrainDistiller.parseIdeas(many))
    }

    @Test
    fun transcriptFlushMergesOverlapAndKeepsForty() {
        // The stored tail A,B overlaps the new B,C, so B appears once.
        assertEquals(listOf(u("A"), a("B"), u("C")), ConversationTranscript.flush(listOf(u("A"), a("B")), listOf(a("B"), u("C"))))
        // Identical lists merge to themselves.
        assertEquals(listOf(u("A"), a("B")), ConversationTranscript.flush(listOf(u("A"), a("B")), listOf(u("A"), a("B"))))
        val long = (1..30).map { u("s$it") }
        val merged = ConversationTranscript.flush(long, (1..20).map { a("r$it") })
        // 30 stored plus 20 new is 50; the last 40 are kept, so s1 to s10 are dropped and s11
        // comes first.
        assertEquals(40, merged.size)
        assertEquals(u("s11"), merged.first())
    }

    @Test
    fun malformedTranscriptKeepsWhatWasRead() {
        val good = ConversationTranscript.encode(listOf(u("你好\"呀\""), a("在呢")))
        // Escaped quotes survive an encode and decode round trip.
        assertEquals(listOf(u("你好\"呀\""), a("在呢")), ConversationTranscript.decode(good))
        // Truncated JSON keeps the complete first entry.
        assertEquals(listOf(u("一")), ConversationTranscript.decode("""[{"role":"user","text":"一"},{"role":"assistant","text":"断"""))
        // An unknown role and a bare number are skipped; the valid entry after them is kept.
        assertEquals(listOf(a("二")), ConversationTranscript.decode("""[{"role":"robot","text":"x"},3,{"role":"assistant","text":"二"}]"""))
        // A JSON object instead of an array decodes to nothing.
        assertEquals(emptyList<ChatTurn>(), ConversationTranscript.decode("{}"))
    }

    @Test
    fun systemPromptCarriesMemoryAfterTheSafetyRules() {
        // With no memory the base prompt is returned unchanged.
        assertEquals("基础", LongTermMemory.buildSystemPrompt("基础", emptyList()))
        val prompt = LongTermMemory.buildSystemPrompt("基础\n\n", listOf("喜欢恐龙", " 喜欢恐龙 "))
        // Two facts that are the same after trimming appear as one line.
        assertEquals(1, Regex("- 喜欢恐龙").findAll(prompt).count())
        // The base, which already ends in two newlines, is followed directly by the memory
        // heading.
        assertEquals(true, prompt.startsWith("基础\n\n## 小安记住的关于孩子的想法"))
    }
}
