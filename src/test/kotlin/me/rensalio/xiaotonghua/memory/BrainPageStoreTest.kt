/*
 * Tests BrainPageStore on a temporary folder, with a clock the test moves between calls. The cases
 * check that ideas list by creation time, that unreadable pages are skipped, that duplicates and a
 * twenty-first page are refused, and that an update keeps a timeline in the page file.
 */
package me.rensalio.xiaotonghua.memory

import java.io.File
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class BrainPageStoreTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Read by the store's clock lambda on every call, so changing it dates the next write.
     */
    private var now = ZonedDateTime.of(2026, 5, 2, 9, 0, 0, 0, BrainPageStore.SHANGHAI)
    /**
     * Built lazily because the temporary folder exists only once the rule has run.
     */
    private val store by lazy { BrainPageStore(tmp.root) { now } }
    private val pages get() = File(tmp.root, "brain/pages")

    @Test
    fun ideasListByCreationAndUnreadablePagesAreSkipped() {
        assertTrue(store.addIdea("爱画画", BrainPageStore.Origin.Parent))
        now = now.minusDays(1)
        // Dated a day earlier, this idea lists before the one added first.
        assertTrue(store.addIdea("喜欢恐龙", BrainPageStore.Origin.Distill))
        // A page without sections is left out of the list.
        File(pages, "broken.md").writeText("no sections here")
        assertEquals(listOf("喜欢恐龙", "爱画画"), store.listIdeas())
        // The index refers to the listed order, so 1 deletes 爱画画.
        assertTrue(store.deleteIdea(1))
        assertEquals(listOf("喜欢恐龙"), store.listIdeas())
    }

    @Test
    fun duplicatesAndTheTwentyFirstPageAreRefused() {
        assertTrue(store.addIdea("喜欢  恐龙", BrainPageStore.Origin.Parent))
        // Runs of whitespace are collapsed before comparing, so this counts as a duplicate.
        assertFalse(store.addIdea("喜欢 恐龙", BrainPageStore.Origin.Parent))
        for (i in 2..20) assertTrue(store.addIdea("想法 $i", BrainPageStore.Origin.Parent))
        // Twenty pages already exist, so the twenty-first is refused.
        assertFalse(store.addIdea("第二十一条", BrainPageStore.Origin.Parent))
        assertEquals(20, store.listIdeas().size)
    }

    @Test
    fun anUpdateKeepsTheTimelineAndAddsAReversal() {
        store.addIdea("喜欢猫", BrainPageStore.Origin.Distill)
        val file = pages.listFiles()!!.single()
        now = now.plusDays(3)
        // Three days later, the page keeps its created date and first observation and gains a
        // reversal entry.
        assertTrue(store.updateIdea(0, "喜欢小狗"))
        val page = file.readText()
        assertEquals(listOf("喜欢小狗"), store.listIdeas())
        assertTrue(page.contains("created: 2026-05-02"))
        assertTrue(page.contains("- time: 2026-05-02T09:00\n  kind: observation"))
        assertTrue(page.contains("- time: 2026-05-05T09:00\n  kind: reversal"))
    }
}
