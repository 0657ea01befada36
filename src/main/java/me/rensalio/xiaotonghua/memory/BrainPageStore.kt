/*
 * Keeps short text ideas as one Markdown page each under root/brain/pages, each page holding a
 * frontmatter block, a compiled_truth section with the idea, and a timeline of dated entries.
 * listIdeas, addIdea, updateIdea and deleteIdea each reparse every page file and sort the pages by
 * created date, first timeline time and id, so the indices taken by updateIdea and deleteIdea are
 * positions in the order listIdeas returns. Every write goes through writeAtomic, which stages a
 * .tmp file and moves it over the target. Public methods synchronize on the store instance, and
 * the injected clock supplies every timestamp written.
 */
package me.rensalio.xiaotonghua.memory

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** One-idea-per-file brain store. */
class BrainPageStore(
    private val root: File,
    private val clock: () -> ZonedDateTime = { ZonedDateTime.now(SHANGHAI) },
) {
    // Chooses the timeline kind, summary and source of a new page; updates pass Parent with
    // reversal set, so a reversal entry is written whatever the page's first origin was.
    enum class Origin { Distill, Parent, Migrate }

    // Pages that fail to parse are left out, so an index from this list only matches updateIdea
    // and deleteIdea while the page files stay unchanged.
    @Synchronized
    fun listIdeas(): List<String> = loadPages().map { it.compiledTruth }

    @Synchronized
    fun addIdea(raw: String, origin: Origin): Boolean {
        // A null from sanitizeFact rejects the input; duplicates are found by comparing sanitized
        // text with each parsed page's sanitized text.
        val normalized = LongTermMemory.sanitizeFact(raw) ?: return false
        val existing = loadPages()
        // The cap below counts every .md file, so pages that parsePage drops still use up slots.
        if (existing.any { it.compiledTruth == normalized }) return false
        // Page count cap
        if (pageFiles().size >= LongTermMemory.MAX_FACTS) return false
        // The file name comes from the hash of the text, but updateIdea keeps an edited page under
        // its old name, so that name can hold other text by now; the new page then takes the
        // first free numbered name beside it.
        val dir = pagesDir()
        val baseId = pageId(normalized)
        var id = baseId
        var n = 1
        // Example: if idea-<hash>.md exists, this tries idea-<hash>-1.md, then idea-<hash>-2.md,
        // until a name is free; the frontmatter id always equals the file name without .md.
        while (File(dir, "$id.md").exists()) id = "$baseId-${n++}"
        return writeAtomic(File(dir, "$id.md"), renderNewPage(id, normalized, origin, clock()))
    }

    @Synchronized
    fun addIdeas(ideas: List<String>) {
        if (ideas.isEmpty()) return
        // Each idea goes through addIdea's duplicate and cap checks, and its result is dropped;
        // the nested synchronized call reenters the monitor this thread already holds.
        for (idea in LongTermMemory.normalizeFacts(ideas)) addIdea(idea, Origin.Distill)
    }

    @Synchronized
    fun updateIdea(index: Int, raw: String): Boolean {
        val normalized = LongTermMemory.sanitizeFact(raw) ?: return false
        val existing = loadPages()
        if (index !in existing.indices) return false
        val current = existing[index]
        // Same text counts as success and writes nothing, so no timeline entry is added.
        if (current.compiledTruth == normalized) return true
        // Reference comparison skips the page being edited, so only another page with the new text
        // blocks the update.
        if (existing.any { it !== current && it.compiledTruth == normalized }) return false
        // Rewrites in place under the old file name and id, which is why a hash-named file can
        // hold other text.
        return writeAtomic(current.file, renderUpdatedPage(current, normalized, clock()))
    }

    @Synchronized
    fun deleteIdea(index: Int): Boolean {
        val existing = loadPages()
        // Returns File.delete's result, so a failed delete reports false.
        return if (index in existing.indices) existing[index].file.delete() else false
    }

    @Synchronized
    fun forget() {
        // Removes pages and any leftover .tmp files together; later writes recreate the folders
        // through pagesDir.
        File(root, BRAIN_DIR).takeIf { it.exists() }?.deleteRecursively()
    }

    @Synchronized
    fun isEmpty(): Boolean = pageFiles().isEmpty()

    @Synchronized
    fun migrateFacts(facts: List<String>) {
        // Same path as addIdeas, but each page is tagged Migrate.
        for (fact in LongTermMemory.normalizeFacts(facts)) addIdea(fact, Origin.Migrate)
    }

    // created is yyyy-MM-dd and timeline times are yyyy-MM-dd'T'HH:mm, so string order is time
    // order; a page without created sorts first, and ties fall to id.
    private fun loadPages(): List<PageRecord> = pageFiles().mapNotNull(::parsePage)
        .sortedWith(compareBy(PageRecord::created, PageRecord::firstTimelineTime, PageRecord::id))

    private fun pageFiles(): List<File> {
        val dir = File(root, "$BRAIN_DIR/$PAGES_DIR").takeIf(File::isDirectory) ?: return emptyList()
        // The .md filter keeps writeAtomic's .tmp staging files out; a null from listFiles becomes
        // an empty list.
        return dir.listFiles { file -> file.isFile && file.name.endsWith(".md") }?.toList().orEmpty()
    }

    private fun pagesDir(): File = File(root, "$BRAIN_DIR/$PAGES_DIR").apply { if (!isDirectory) mkdirs() }

    private fun parsePage(file: File): PageRecord? {
        // Turns CRLF and lone CR into LF so the frontmatter and section searches only meet \n; a
        // read failure drops the page.
        val markdown = runCatching { file.readText(Charsets.UTF_8) }.getOrNull()
            ?.replace("\r\n", "\n")?.replace('\r', '\n') ?: return null
        val raw = extractCompiledTruth(markdown) ?: return null
        val compiledTruth = LongTermMemory.sanitizeFact(raw) ?: return null
        val frontmatter = parseFrontmatter(markdown)
        // A blank or missing frontmatter id falls back to the file name without .md.
        val id = frontmatter["id"]?.takeIf(String::isNotBlank) ?: file.name.removeSuffix(".md")
        // The full markdown is kept so renderUpdatedPage can reuse created and the old timeline.
        return PageRecord(file, id, frontmatter["created"].orEmpty(), firstTimelineTime(markdown), compiledTruth, markdown)
    }

    private fun renderNewPage(id: String, idea: String, origin: Origin, updated: ZonedDateTime): String {
        // created gets only the date, while updated and the timeline time carry minutes, in the
        // clock's zone but without an offset.
        val date = updated.format(DATE)
        val dateTime = updated.format(DATE_TIME)
        return buildString {
            appendLine("---")
            appendLine("id: $id")
            appendLine("category: concept")
            appendLine("tags: [kid, idea]")
            appendLine("title: ${yamlString(shortTitle(idea))}")
            appendLine("created: $date")
            appendLine("updated: $dateTime")
            appendLine("---")
            appendLine()
            appendLine("## compiled_truth")
            appendLine()
            appendLine(idea)
            appendLine()
            appendLine("## timeline")
            appendLine()
            append(timelineBlock(dateTime, origin, reversal = false))
        }
    }

    private fun renderUpdatedPage(existing: PageRecord, newIdea: String, updated: ZonedDateTime): String {
        val dateTime = updated.format(DATE_TIME)
        // Keeping an existing created date keeps the page's sort position and so its index; a
        // blank one becomes today's date.
        val created = parseFrontmatter(existing.markdown)["created"].orEmpty().ifBlank { updated.format(DATE) }
        // Old entries are copied verbatim ahead of the new one, so the first time entry, used for
        // sorting, stays the earliest.
        val oldTimeline = extractTimelineBody(existing.markdown)
        return buildString {
            appendLine("---")
            appendLine("id: ${existing.id}")
            appendLine("category: concept")
            appendLine("tags: [kid, idea]")
            appendLine("title: ${yamlString(shortTitle(newIdea))}")
            appendLine("created: $created")
            appendLine("updated: $dateTime")
            appendLine("---")
            appendLine()
            appendLine("## compiled_truth")
            appendLine()
            appendLine(newIdea)
            appendLine()
            appendLine("## timeline")
            appendLine()
            if (oldTimeline.isNotEmpty()) {
                appendLine(oldTimeline)
                appendLine()
            }
            append(timelineBlock(dateTime, Origin.Parent, reversal = true))
        }
    }

    // Writes a four-line entry; reversal overrides origin in all three lookups.
    private fun timelineBlock(dateTime: String, origin: Origin, reversal: Boolean): String = buildString {
        appendLine("- time: $dateTime")
        appendLine("  kind: ${kindFor(origin, reversal)}")
        appendLine("  summary: ${yamlString(summaryFor(origin, reversal))}")
        appendLine("  source: ${sourceFor(origin, reversal)}")
    }

    private fun writeAtomic(target: File, markdown: String): Boolean {
        val dir = pagesDir()
        // pagesDir ignores mkdirs' result, so a folder that could not be made fails here.
        if (!dir.isDirectory) return false
        // The staging name ends in .tmp, not .md, so a half-written file is never read as a page.
        val temp = File(dir, "${target.name}.tmp")
        return try {
            FileOutputStream(temp).use { output ->
                output.write(markdown.toByteArray(Charsets.UTF_8))
                output.flush()
                // An fsync failure is ignored; the write still counts once the move succeeds.
                runCatching { output.fd.sync() }
            }
            try {
                // Replaces the target in one step where the file system allows it, otherwise falls
                // back to a plain replacing move.
                Files.move(
                    temp.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            true
        } catch (_: Exception) {
            // Any failure removes the staging file and reports false.
            temp.delete()
            false
        }
    }

    private data class PageRecord(
        val file: File, val id: String, val created: String,
        val firstTimelineTime: String, val compiledTruth: String, val markdown: String,
    )

    companion object {
        private const val BRAIN_DIR = "brain"
        private const val PAGES_DIR = "pages"
        private const val TITLE_MAX_CHARS = 32
        val SHANGHAI: ZoneId = ZoneId.of("Asia/Shanghai")
        private val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        private val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
        /**
         * MULTILINE makes ^ and $ match at each line; group 1 is the text after '- time:'.
         */
        private val TIME_LINE = Regex("^- time:\\s*(.+)$", RegexOption.MULTILINE)
        /**
         * Matches text with no whitespace and none of the listed YAML indicator characters, such
         * as colon, #, quotes, comma, backslash or hyphen; such text is written bare.
         */
        private val YAML_PLAIN = Regex("^[^\\s:#\\[\\]{}&*!|>'\"%@`,\\\\-]+$")

        /**
         * SHA-256 gives 64 hex digits; keeping 12 yields a 17-character id, 'idea-' plus 12
         * digits.
         */
        internal fun pageId(normalizedIdea: String): String =
            "idea-" + sha256Hex(normalizedIdea).take(12)

        private fun sha256Hex(text: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            val hex = "0123456789abcdef"
            return buildString(bytes.size * 2) {
                for (byte in bytes) {
                    // Masking maps negative bytes into 0..255; the high nibble then the low nibble
                    // give two lowercase digits per byte.
                    val value = byte.toInt() and 0xff
                    append(hex[value ushr 4])
                    append(hex[value and 0x0f])
                }
            }
        }

        private fun extractCompiledTruth(markdown: String): String? {
            val start = markdown.indexOf("## compiled_truth")
            if (start < 0) return null
            val bodyStart = start + "## compiled_truth".length
            // The body ends at the first timeline heading after compiled_truth, or at the end of
            // the text if there is none.
            val end = markdown.indexOf("## timeline", bodyStart)
            val raw = if (end < 0) markdown.substring(bodyStart) else markdown.substring(bodyStart, end)
            // A blank body returns null, which makes parsePage drop the page.
            return raw.trim().ifEmpty { null }
        }

        private fun extractTimelineBody(markdown: String): String {
            val start = markdown.indexOf("## timeline")
            if (start < 0) return ""
            return markdown.substring(start + "## timeline".length).trim()
        }

        /**
         * Takes the first entry's time, which on pages written here is the creation time; empty if
         * there is no entry.
         */
        private fun firstTimelineTime(markdown: String): String =
            TIME_LINE.find(extractTimelineBody(markdown))?.groupValues?.get(1)?.trim().orEmpty()

        private fun parseFrontmatter(markdown: String): Map<String, String> {
            if (!markdown.startsWith("---")) return emptyMap()
            // The body starts after the opening line, which is index 4 when the text begins with
            // ---\n.
            val open = if (markdown.startsWith("---\n")) 4 else markdown.indexOf('\n').let {
                if (it < 0) return emptyMap() else it + 1
            }
            // The block ends at the first later line that begins with ---.
            val close = markdown.indexOf("\n---", open)
            if (close < 0) return emptyMap()
            val values = mutableMapOf<String, String>()
            for (line in markdown.substring(open, close).lineSequence()) {
                // Splits at the first colon, so title: "a: b" gives key title and value a: b;
                // lines without a colon, starting with one, or with a blank key are skipped, and a
                // repeated key keeps its last value.
                val colon = line.indexOf(':')
                if (colon > 0) values[line.substring(0, colon).trim()] =
                    unquoteYaml(line.substring(colon + 1).trim()).takeIf { line.substring(0, colon).trim().isNotEmpty() } ?: continue
            }
            return values
        }

        private fun unquoteYaml(value: String): String {
            if (value.length >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                // Undoes yamlString's escaping; single-quoted values keep their quotes.
                return value.substring(1, value.length - 1).replace("\\\"", "\"").replace("\\\\", "\\")
            }
            return value
        }

        private fun yamlString(value: String): String {
            // Example: likes dinosaurs has a space, so it is written in double quotes, and any
            // inner quote or backslash gets a backslash before it.
            if (YAML_PLAIN.matches(value)) return value
            return buildString {
                append('"')
                value.forEach { c -> when (c) { '"' -> append("\\\""); '\\' -> append("\\\\"); else -> append(c) } }
                append('"')
            }
        }

        /**
         * Counts and cuts by code points, so a character outside the BMP is never split; a
         * 40-code-point idea keeps its first 32.
         */
        private fun shortTitle(idea: String): String = if (idea.codePointCount(0, idea.length) > TITLE_MAX_CHARS) {
            idea.substring(0, idea.offsetByCodePoints(0, TITLE_MAX_CHARS))
        } else idea

        private fun summaryFor(origin: Origin, reversal: Boolean): String {
            // Edits always get the same parent-correction summary; new pages get one fixed phrase
            // per origin.
            if (reversal) return "家长更正"
            return when (origin) { Origin.Distill -> "对话结束后自动记下"; Origin.Parent -> "家长补充"; Origin.Migrate -> "从旧记忆迁入" }
        }

        private fun kindFor(origin: Origin, reversal: Boolean): String {
            if (reversal) return "reversal"
            // Distilled and migrated pages are observations; a new parent page is kind source.
            return when (origin) { Origin.Distill, Origin.Migrate -> "observation"; Origin.Parent -> "source" }
        }

        private fun sourceFor(origin: Origin, reversal: Boolean): String {
            if (reversal) return "parent"
            // The source names the origin, and every reversal is credited to the parent.
            return when (origin) { Origin.Distill -> "distill"; Origin.Parent -> "parent"; Origin.Migrate -> "migrate" }
        }
    }
}
