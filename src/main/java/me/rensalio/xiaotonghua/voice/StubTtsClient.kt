/*
 * Fakes playback by waiting in 80ms steps for a time scaled to the text length, and ends early
 * once stop() sets the flag.
 */
package me.rensalio.xiaotonghua.voice

import kotlinx.coroutines.delay

/**
 * 占位 TTS：按字数估算播放时长（限定在 700–3200ms），
 * 以 80ms 为步长循环等待，可被 stop() 打断。
 */
class StubTtsClient : TtsClient {
    override val providerName = "TTS (stub)"
    override val isStub = true

    @Volatile private var stopped = false

    override suspend fun speak(text: String) {
        stopped = false
        // For example, 5 chars gives 400ms, which is raised to 700, and 50 chars gives 4000ms,
        // which is capped at 3200.
        val total = (text.length * 80L).coerceIn(700L, 3200L)
        var elapsed = 0L
        while (!stopped && elapsed < total) {
            delay(80)
            elapsed += 80
        }
    }

    override fun stop() {
        stopped = true
    }
}
