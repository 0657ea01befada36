/*
 * Keeps API keys, the parent PIN, long-term memory facts and a conversation transcript in
 * encrypted shared preferences. Each key and PIN setter writes its value and then re-reads all
 * three into the snapshot flow, while memory facts are normalized and mirrored into their own
 * flow. The transcript has no flow and is read on demand. Fields initialize top to bottom, so
 * prefs exists before the init block runs and before both flows read from it.
 */
package me.rensalio.xiaotonghua.parent

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.rensalio.xiaotonghua.conversation.ConversationTranscript
import me.rensalio.xiaotonghua.memory.LongTermMemory
import org.json.JSONArray

/**
 * API Key 等敏感配置与家长 PIN，使用 [EncryptedSharedPreferences]（AndroidX Security）在设备上加密落盘。
 */
class SecureSecretsStore(context: Context) {

    private val appContext = context.applicationContext

    private val masterKey: MasterKey =
        MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

    private val prefs: SharedPreferences =
        EncryptedSharedPreferences.create(
            appContext,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    init {
        ConversationTranscript.retainOnStartup {}
    }

    private val _snapshot = MutableStateFlow(readSnapshot())
    val snapshot: StateFlow<SecretsSnapshot> = _snapshot.asStateFlow()

    private val _memoryFacts = MutableStateFlow(readMemoryFacts())
    val memoryFacts: StateFlow<List<String>> = _memoryFacts.asStateFlow()

    /**
     * Missing entries come back as empty strings, so callers test for emptiness rather than null.
     */
    fun readSnapshot(): SecretsSnapshot =
        SecretsSnapshot(
            deepseekApiKey = prefs.getString(KEY_DEEPSEEK_API, "").orEmpty(),
            bailianApiKey = prefs.getString(KEY_BAILIAN_API, "").orEmpty(),
            parentPin = prefs.getString(KEY_PIN, "").orEmpty(),
        )

    fun setDeepseekApiKey(value: String) {
        prefs.edit().putString(KEY_DEEPSEEK_API, value.trim()).apply()
        // apply() updates the in-memory map at once, so this re-read already sees the new value
        // even before the disk write finishes.
        _snapshot.value = readSnapshot()
    }

    fun setBailianApiKey(value: String) {
        prefs.edit().putString(KEY_BAILIAN_API, value.trim()).apply()
        _snapshot.value = readSnapshot()
    }

    fun setParentPin(value: String) {
        // Only digits are kept, then the result is cut to ParentSettings.PIN_LENGTH; for example
        // "12-34" becomes "1234" before truncation.
        val digits = value.filter { it.isDigit() }.take(ParentSettings.PIN_LENGTH)
        prefs.edit().putString(KEY_PIN, digits).apply()
        _snapshot.value = readSnapshot()
    }

    fun readMemoryFacts(): List<String> {
        val raw = prefs.getString(KEY_MEMORY_FACTS, null) ?: return emptyList()
        // Unparseable JSON falls back to an empty list instead of throwing, and JSON null entries
        // become empty strings before normalization.
        val rawList = runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index -> array.optString(index, "") }
        }.getOrDefault(emptyList())
        return LongTermMemory.normalizeFacts(rawList)
    }

    fun setMemoryFacts(facts: List<String>) {
        val normalized = LongTermMemory.normalizeFacts(facts)
        val editor = prefs.edit()
        // An empty normalized list removes the entry, so readMemoryFacts later returns an empty
        // list through its null branch.
        if (normalized.isEmpty()) {
            editor.remove(KEY_MEMORY_FACTS)
        } else {
            val array = JSONArray()
            normalized.forEach(array::put)
            editor.putString(KEY_MEMORY_FACTS, array.toString())
        }
        editor.apply()
        // The flow gets the normalized list that was just written, not a value re-read from
        // storage.
        _memoryFacts.value = normalized
    }

    fun readConversationTranscript(): String? = prefs.getString(KEY_CONVERSATION_TRANSCRIPT, null)

    fun setConversationTranscript(json: String) {
        // Blank input is ignored rather than clearing the stored transcript;
        // clearConversationTranscript is the way to remove it.
        if (json.isBlank()) return
        prefs.edit().putString(KEY_CONVERSATION_TRANSCRIPT, json).apply()
    }

    fun clearConversationTranscript() {
        prefs.edit().remove(KEY_CONVERSATION_TRANSCRIPT).apply()
    }

    companion object {
        private const val PREFS_NAME = "xiaotonghua_secure_secrets"
        private const val KEY_DEEPSEEK_API = "deepseek_api_key"
        private const val KEY_BAILIAN_API = "bailian_api_key"
        private const val KEY_PIN = "parent_pin"
        private const val KEY_MEMORY_FACTS = "long_term_memory_facts_json"
        private const val KEY_CONVERSATION_TRANSCRIPT = "conversation_transcript_json"
    }
}
