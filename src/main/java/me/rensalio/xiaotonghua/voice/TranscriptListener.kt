package me.rensalio.xiaotonghua.voice

/**
 * 转写回调：text 为当前累积的识别文本，isFinal 表示该段是否已定稿。
 * 与 [AsrClient.start] 配对。
 */
fun interface TranscriptListener {
    /**
     * Text is the cumulative transcript, not a delta, so partial updates replace earlier ones.
     */
    fun onTranscript(text: String, isFinal: Boolean)
}
