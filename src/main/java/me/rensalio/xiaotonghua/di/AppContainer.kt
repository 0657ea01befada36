package me.rensalio.xiaotonghua.di

import android.app.Application
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.llm.DeepSeekClient
import me.rensalio.xiaotonghua.llm.LlmClient
import me.rensalio.xiaotonghua.llm.StubDeepSeekClient
import me.rensalio.xiaotonghua.memory.LongTermMemory
import me.rensalio.xiaotonghua.parent.ConversationTranscriptRepository
import me.rensalio.xiaotonghua.parent.LongTermMemoryRepository
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.parent.ParentSettingsRepository
import me.rensalio.xiaotonghua.parent.SecureSecretsStore
import me.rensalio.xiaotonghua.voice.AsrClient
import me.rensalio.xiaotonghua.voice.BailianAsrClient
import me.rensalio.xiaotonghua.voice.BailianTtsClient
import me.rensalio.xiaotonghua.voice.StubAsrClient
import me.rensalio.xiaotonghua.voice.StubTtsClient
import me.rensalio.xiaotonghua.voice.TtsClient

/** The app's objects, made once per process by [me.rensalio.xiaotonghua.XiaotonghuaApp]. */
class AppContainer(private val app: Application) {
    /** One encrypted store behind the settings, the memory and the transcript. */
    private val secretsStore = SecureSecretsStore(app)

    /**
     * All three repositories share the one store. The memory also keeps files under the app's
     * files directory.
     */
    val settingsRepository = ParentSettingsRepository(app, secretsStore)
    val memoryRepository = LongTermMemoryRepository(secretsStore, app.filesDir)
    val transcriptRepository = ConversationTranscriptRepository(secretsStore)

    /** The raw prompt for the mode, with 小安's memory of the child appended. */
    fun systemPrompt(facts: List<String>, childModeEnabled: Boolean): String {
        // Child mode selects one raw prompt, and anything else selects the open one.
        val res = if (childModeEnabled) R.raw.xiaoan_system_prompt else R.raw.xiaoan_system_prompt_open
        // The resource is read again on every call, so a changed mode or fact list shows up in the
        // next prompt that is built.
        val prompt = app.resources.openRawResource(res).bufferedReader(Charsets.UTF_8).use { it.readText() }
        return LongTermMemory.buildSystemPrompt(prompt, facts)
    }

    /** The real DeepSeek client once a parent has set its key; until then the stub. */
    fun llmClient(settings: ParentSettings): LlmClient =
        if (settings.hasDeepSeekKey) {
            // Each call builds a new client from the settings it is given, so saved changes apply
            // to the next client made.
            DeepSeekClient(settings.deepseekApiKey, settings.deepseekBaseUrl, settings.deepseekModel)
        } else {
            StubDeepSeekClient()
        }

    /** Bailian's recogniser once a parent has set the voice key; until then the stub. */
    fun asrClient(settings: ParentSettings): AsrClient =
        if (settings.hasBailianKey) {
            // A new recogniser is built on every call, from the settings passed in.
            BailianAsrClient(app, settings.bailianApiKey, settings.bailianBaseUrl, settings.bailianAsrModel)
        } else {
            StubAsrClient()
        }

    /** Bailian's synthesiser once a parent has set the voice key; until then the stub. */
    fun ttsClient(settings: ParentSettings): TtsClient =
        if (settings.hasBailianKey) {
            // A new synthesiser is built on every call. The settings screen uses this to test
            // unsaved voice settings.
            BailianTtsClient(settings.bailianApiKey, settings.bailianBaseUrl, settings.bailianTtsModel, settings.bailianTtsVoice)
        } else {
            StubTtsClient()
        }
}
