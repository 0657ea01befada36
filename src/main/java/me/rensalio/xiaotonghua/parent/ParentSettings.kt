/*
 * Holds the parent-configured API keys, endpoints, model and voice names, child mode, PIN, and
 * today's usage counter, with derived checks for keys and the daily time budget. withRolledUsage
 * resets the counter whenever the stored day differs from the given one.
 */
package me.rensalio.xiaotonghua.parent

data class ParentSettings(
    val deepseekApiKey: String = "",
    val deepseekBaseUrl: String = DEFAULT_DEEPSEEK_BASE_URL,
    val deepseekModel: String = DEFAULT_DEEPSEEK_MODEL,
    val bailianApiKey: String = "",
    val bailianBaseUrl: String = DEFAULT_BAILIAN_BASE_URL,
    val bailianAsrModel: String = DEFAULT_BAILIAN_ASR_MODEL,
    val bailianTtsModel: String = DEFAULT_BAILIAN_TTS_MODEL,
    val bailianTtsVoice: String = DEFAULT_BAILIAN_TTS_VOICE,
    val dailyLimitMinutes: Int = DEFAULT_DAILY_LIMIT_MINUTES,
    val childModeEnabled: Boolean = false,
    val parentPin: String = PLACEHOLDER_PIN,
    val usedSecondsToday: Long = 0L,
    val usageDayEpoch: Long = 0L,
) {
    /**
     * A key made only of whitespace counts as missing.
     */
    val hasDeepSeekKey: Boolean get() = deepseekApiKey.isNotBlank()
    val hasBailianKey: Boolean get() = bailianApiKey.isNotBlank()
    /**
     * With the default 20 minutes the limit is 1200 s, so 1500 used seconds gives 0 rather than
     * -300.
     */
    val remainingSecondsToday: Long
        get() = (dailyLimitMinutes.toLong() * 60L - usedSecondsToday).coerceAtLeast(0L)
    /**
     * Also true when the limit is 0 minutes or less.
     */
    val isOverDailyLimit: Boolean get() = remainingSecondsToday <= 0L

    companion object {
        const val PIN_LENGTH = 4
        const val DEFAULT_DEEPSEEK_BASE_URL = "https://api.deepseek.com"
        const val DEFAULT_DEEPSEEK_MODEL = "deepseek-chat"
        const val DEFAULT_BAILIAN_BASE_URL = "https://dashscope.aliyuncs.com"
        const val DEFAULT_BAILIAN_ASR_MODEL = "fun-asr-realtime"
        const val DEFAULT_BAILIAN_TTS_MODEL = "cosyvoice-v3-flash"
        const val DEFAULT_BAILIAN_TTS_VOICE = "longanyang"
        const val DEFAULT_DAILY_LIMIT_MINUTES = 20
        const val PLACEHOLDER_PIN = "1234"
    }
}

/**
 * Any differing day, earlier or later, zeroes the used seconds; the same day returns this
 * unchanged.
 */
fun ParentSettings.withRolledUsage(todayEpochDay: Long): ParentSettings =
    if (usageDayEpoch == todayEpochDay) this else copy(usedSecondsToday = 0L, usageDayEpoch = todayEpochDay)
