/*
 * Reads the encrypted transcript from the secrets store, lets ConversationTranscript decode,
 * restore, append or merge it, and writes the re-encoded result back. Each write method re-reads
 * the stored string first rather than keeping a cached copy.
 */
package me.rensalio.xiaotonghua.parent

import me.rensalio.xiaotonghua.conversation.ConversationTranscript
import me.rensalio.xiaotonghua.llm.ChatTurn

/**
 * Adapter between the parent-side encrypted store and the pure transcript policy.
 */
class ConversationTranscriptRepository(
    private val secretsStore: SecureSecretsStore,
) {
    /**
     * Decoded turns pass through turnsToRestore, so callers get the policy's chosen turns rather
     * than the raw decoded list.
     */
    fun loadForSession(): List<ChatTurn> =
        ConversationTranscript.turnsToRestore(
            ConversationTranscript.decode(secretsStore.readConversationTranscript()),
        )

    fun recordPair(userText: String, assistantText: String) {
        val current = ConversationTranscript.decode(secretsStore.readConversationTranscript())
        secretsStore.setConversationTranscript(
            ConversationTranscript.encode(
                ConversationTranscript.appendPair(current, userText, assistantText),
            ),
        )
    }

    fun flush(ram: List<ChatTurn>) {
        // An empty in-memory list returns before any read or write.
        if (ram.isEmpty()) return
        val oldRaw = secretsStore.readConversationTranscript()
        val merged = ConversationTranscript.flush(ConversationTranscript.decode(oldRaw), ram)
        val newRaw = ConversationTranscript.encode(merged)
        // Skips the write when the merged encoding equals what is already stored.
        if (newRaw != oldRaw) secretsStore.setConversationTranscript(newRaw)
    }

    fun forget() {
        secretsStore.clearConversationTranscript()
    }
}
