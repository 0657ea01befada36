package me.rensalio.xiaotonghua.voice

/**
 * 语音合成接口。speak() 挂起直至播放结束或被 stop() 打断。
 */
interface TtsClient {
    val providerName: String
    val isStub: Boolean

    /**
     * Returns normally when interrupted, so callers cannot tell a stop from a finished playback.
     */
    suspend fun speak(text: String)

    /** 打断当前播放。 */
    fun stop()
}
