/*
 * Replays one fixed phrase as two partial transcripts and then a final one, with delays between
 * them. Calling stop() cuts the sequence short.
 */
package me.rensalio.xiaotonghua.voice

import kotlinx.coroutines.delay

/**
 * 占位 ASR：模拟“开口说话”的打字机转写，按固定台词分段回吐。
 * stop() 后中止已排定的回吐，且不再触发任何回调。
 */
class StubAsrClient : AsrClient {
    override val providerName = "ASR (stub)"
    override val isStub = true

    @Volatile private var stopped = false

    override suspend fun start(onText: TranscriptListener) {
        stopped = false
        delay(400)
        // The flag is checked after every delay, so a stop() during a wait suppresses that
        // callback and all later ones.
        if (stopped) return
        onText.onTranscript("小安，", false)
        delay(500)
        if (stopped) return
        onText.onTranscript("小安，你在吗", false)
        delay(400)
        if (stopped) return
        onText.onTranscript("小安，你在吗", true)
    }

    override suspend fun stop() {
        stopped = true
    }
}
