/*
 * Presents the brain page store's ideas as a list of facts and keeps a StateFlow of them current.
 * Construction first moves any legacy facts list from the secrets store into an empty brain store,
 * then fills the flow. Each mutating method changes the brain store and then calls refresh, which
 * re-reads listIdeas into the flow; update and delete refresh only when the store reports success.
 */
package me.rensalio.xiaotonghua.parent

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.rensalio.xiaotonghua.memory.BrainPageStore
import me.rensalio.xiaotonghua.memory.LongTermMemory

/**
 * Long-term memory backed by the brain page store.
 * The exposed facts are the brain's ideas (no separate facts list).
 */
class LongTermMemoryRepository(
    private val secretsStore: SecureSecretsStore,
    filesDir: File,
) {
    private val brainStore = BrainPageStore(filesDir)

    private val _facts = MutableStateFlow<List<String>>(emptyList())
    val facts: StateFlow<List<String>> = _facts.asStateFlow()

    init {
        migrateFactsJsonIfNeeded()
        refresh()
    }

    /**
     * Reads the store directly rather than the flow.
     */
    fun currentFacts(): List<String> = brainStore.listIdeas()

    fun addFact(raw: String): Boolean {
        val cleaned = LongTermMemory.sanitizeFact(raw) ?: return false
        // The duplicate check compares the sanitized text and returns true without writing, while
        // the store is given the raw text.
        if (cleaned in currentFacts()) return true
        val ok = brainStore.addIdea(raw, BrainPageStore.Origin.Parent)
        refresh()
        return ok
    }

    fun addIdeas(ideas: List<String>) {
        if (ideas.isEmpty()) return
        brainStore.addIdeas(ideas)
        refresh()
    }

    fun updateFact(index: Int, raw: String): Boolean {
        val ok = brainStore.updateIdea(index, raw)
        if (ok) refresh()
        return ok
    }

    fun deleteFact(index: Int): Boolean {
        val ok = brainStore.deleteIdea(index)
        if (ok) refresh()
        return ok
    }

    fun replaceAll(facts: List<String>) {
        brainStore.forget()
        // The store is wiped first and the facts are normalized, so afterwards it holds only these
        // entries.
        LongTermMemory.normalizeFacts(facts).forEach { fact ->
            brainStore.addIdea(fact, BrainPageStore.Origin.Parent)
        }
        refresh()
    }

    fun clearAll() {
        brainStore.forget()
        // Also empties the legacy list, so a later construction has nothing to migrate back in.
        secretsStore.setMemoryFacts(emptyList())
        refresh()
    }

    /** Moves legacy facts from the secrets store into an empty brain store, then clears the legacy list. */
    private fun migrateFactsJsonIfNeeded() {
        if (!brainStore.isEmpty()) return
        val legacy = secretsStore.readMemoryFacts()
        if (legacy.isEmpty()) return
        brainStore.migrateFacts(legacy)
        // The legacy list is cleared only if migration left the brain store non-empty, so a
        // migration that adds nothing keeps the old facts.
        if (!brainStore.isEmpty()) {
            secretsStore.setMemoryFacts(emptyList())
        }
    }

    private fun refresh() {
        _facts.value = brainStore.listIdeas()
    }
}
