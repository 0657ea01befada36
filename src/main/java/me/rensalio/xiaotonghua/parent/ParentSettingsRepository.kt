/*
 * Stores the parent-controlled settings in two places: a Preferences DataStore holds the plain
 * values, and SecureSecretsStore holds the two API keys and the PIN. The settings flow combines
 * both sources into one ParentSettings, fills in defaults for missing keys, and passes the result
 * through withRolledUsage with today's epoch day. save writes the secrets first and then every
 * plain field in one edit. addUsedSeconds adds to the daily usage counter in its own edit. At
 * construction, a background coroutine moves any legacy plaintext API key and PIN into the secrets
 * store.
 */
package me.rensalio.xiaotonghua.parent

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The preferencesDataStore delegate gives one DataStore for the "parent_settings" file, so every
 * reader of this extension shares the same store.
 */
internal val Context.parentSettingsStore: DataStore<Preferences> by preferencesDataStore(name = "parent_settings")

class ParentSettingsRepository(
    private val context: Context,
    private val secretsStore: SecureSecretsStore = SecureSecretsStore(context),
) {
    // SupervisorJob means a failing child, such as the migration, does not cancel the scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // combine emits once both sources have produced a value, and again whenever either one
    // changes. A missing preference falls back to its default, and an empty PIN reads as
    // PLACEHOLDER_PIN.
    val settings: Flow<ParentSettings> = combine(
        context.parentSettingsStore.data,
        secretsStore.snapshot,
    ) { p, secrets ->
        ParentSettings(
                deepseekApiKey = secrets.deepseekApiKey,
                deepseekBaseUrl = p[KEY_BASE] ?: ParentSettings.DEFAULT_DEEPSEEK_BASE_URL,
                deepseekModel = p[KEY_MODEL] ?: ParentSettings.DEFAULT_DEEPSEEK_MODEL,
                bailianApiKey = secrets.bailianApiKey,
                bailianBaseUrl = p[KEY_BAILIAN_BASE] ?: ParentSettings.DEFAULT_BAILIAN_BASE_URL,
                bailianAsrModel = p[KEY_BAILIAN_ASR] ?: ParentSettings.DEFAULT_BAILIAN_ASR_MODEL,
                bailianTtsModel = p[KEY_BAILIAN_TTS] ?: ParentSettings.DEFAULT_BAILIAN_TTS_MODEL,
                bailianTtsVoice = p[KEY_BAILIAN_VOICE] ?: ParentSettings.DEFAULT_BAILIAN_TTS_VOICE,
                dailyLimitMinutes = p[KEY_LIMIT] ?: ParentSettings.DEFAULT_DAILY_LIMIT_MINUTES,
                childModeEnabled = p[KEY_CHILD_MODE] ?: false,
                parentPin = secrets.parentPin.ifEmpty { ParentSettings.PLACEHOLDER_PIN },
                usedSecondsToday = p[KEY_USED] ?: 0L,
                usageDayEpoch = p[KEY_DAY] ?: 0L,
            ).withRolledUsage(todayEpochDay())
    }

    init {
        // The migration runs on the IO dispatcher, so construction does not wait for it.
        scope.launch { migratePlaintextSecretsIfNeeded() }
    }

    suspend fun save(update: ParentSettings) {
        secretsStore.setDeepseekApiKey(update.deepseekApiKey)
        secretsStore.setBailianApiKey(update.bailianApiKey)
        // Only the digits of the PIN are kept, cut to PIN_LENGTH characters. For example, "1-2-3"
        // becomes "123", and input with no digits is stored as PLACEHOLDER_PIN.
        secretsStore.setParentPin(update.parentPin.filter(Char::isDigit).take(ParentSettings.PIN_LENGTH).ifEmpty { ParentSettings.PLACEHOLDER_PIN })
        // The legacy plaintext keys are removed in the same edit, so they do not stay beside the
        // secure copies.
        context.parentSettingsStore.edit { p ->
            p.remove(LEGACY_KEY_API)
            p.remove(LEGACY_KEY_PIN)
            p[KEY_BASE] = update.deepseekBaseUrl.trim().ifEmpty { ParentSettings.DEFAULT_DEEPSEEK_BASE_URL }
            p[KEY_MODEL] = update.deepseekModel.trim().ifEmpty { ParentSettings.DEFAULT_DEEPSEEK_MODEL }
            p[KEY_BAILIAN_BASE] = update.bailianBaseUrl.trim().ifEmpty { ParentSettings.DEFAULT_BAILIAN_BASE_URL }
            p[KEY_BAILIAN_ASR] = update.bailianAsrModel.trim().ifEmpty { ParentSettings.DEFAULT_BAILIAN_ASR_MODEL }
            p[KEY_BAILIAN_TTS] = update.bailianTtsModel.trim().ifEmpty { ParentSettings.DEFAULT_BAILIAN_TTS_MODEL }
            p[KEY_BAILIAN_VOICE] = update.bailianTtsVoice.trim().ifEmpty { ParentSettings.DEFAULT_BAILIAN_TTS_VOICE }
            // The limit is clamped only on write. For example, 0 is stored as 1 and 300 as 120.
            p[KEY_LIMIT] = update.dailyLimitMinutes.coerceIn(1, 120)
            p[KEY_CHILD_MODE] = update.childModeEnabled
            p[KEY_USED] = update.usedSecondsToday
            p[KEY_DAY] = update.usageDayEpoch
        }
    }

    // DataStore edit is an atomic read-modify-write. For example, if the stored day is 19000 with
    // 600 seconds and today is 19001, adding 30 stores 30 seconds for day 19001.
    suspend fun addUsedSeconds(seconds: Long) {
        context.parentSettingsStore.edit { p ->
            val today = todayEpochDay()
            val day = p[KEY_DAY] ?: 0L
            // Usage from an earlier day is discarded before adding.
            val current = if (day == today) p[KEY_USED] ?: 0L else 0L
            p[KEY_USED] = current + seconds
            p[KEY_DAY] = today
        }
    }

    // Only the attempt is filtered to digits, so an attempt of "12 34" matches a saved "1234".
    fun verifyPin(saved: String, attempt: String): Boolean = saved == attempt.filter(Char::isDigit)

    // A legacy value is copied only when the secure slot is blank, so an existing secure value
    // wins. Both legacy keys are removed whenever either one is non-blank, even if nothing was
    // copied.
    private suspend fun migratePlaintextSecretsIfNeeded() {
        val legacy = context.parentSettingsStore.data.first()
        val legacyApiKey = legacy[LEGACY_KEY_API].orEmpty()
        val legacyPin = legacy[LEGACY_KEY_PIN].orEmpty()
        val secrets = secretsStore.readSnapshot()
        if (legacyApiKey.isNotBlank() && secrets.deepseekApiKey.isBlank()) {
            secretsStore.setDeepseekApiKey(legacyApiKey)
        }
        if (legacyPin.isNotBlank() && secrets.parentPin.isBlank()) {
            secretsStore.setParentPin(legacyPin)
        }
        if (legacyApiKey.isNotBlank() || legacyPin.isNotBlank()) {
            context.parentSettingsStore.edit { p ->
                p.remove(LEGACY_KEY_API)
                p.remove(LEGACY_KEY_PIN)
            }
        }
    }

    companion object {
        private val LEGACY_KEY_API = stringPreferencesKey("deepseek_api_key")
        private val LEGACY_KEY_PIN = stringPreferencesKey("parent_pin")
        private val KEY_BASE = stringPreferencesKey("deepseek_base_url")
        private val KEY_MODEL = stringPreferencesKey("deepseek_model")
        private val KEY_BAILIAN_BASE = stringPreferencesKey("bailian_base_url")
        private val KEY_BAILIAN_ASR = stringPreferencesKey("bailian_asr_model")
        private val KEY_BAILIAN_TTS = stringPreferencesKey("bailian_tts_model")
        private val KEY_BAILIAN_VOICE = stringPreferencesKey("bailian_tts_voice")
        private val KEY_LIMIT = intPreferencesKey("daily_limit_minutes")
        private val KEY_CHILD_MODE = booleanPreferencesKey("child_mode_enabled")
        private val KEY_USED = longPreferencesKey("used_seconds_today")
        private val KEY_DAY = longPreferencesKey("usage_day_epoch")

        /**
         * The system default time zone is used, so the usage day turns over at local midnight.
         */
        fun todayEpochDay(): Long = LocalDate.now(ZoneId.systemDefault()).toEpochDay()
    }
}
