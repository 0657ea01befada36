/*
 * Defines the speech-recognition contract that the Bailian client implements: start with a
 * listener, later stop.
 */
package me.rensalio.xiaotonghua.voice

/**
 * 语音识别接口。start() 开始听，把累积文本交给 [TranscriptListener]；stop() 结束本次识别。
 */
interface AsrClient {
    val providerName: String
    val isStub: Boolean

    suspend fun start(onText: TranscriptListener)

    suspend fun stop()
}
