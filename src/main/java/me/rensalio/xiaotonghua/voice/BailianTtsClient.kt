/*
 * Plays synthesized speech by streaming PCM from a BailianTask straight into an AudioTrack. speak
 * stops any earlier playback and starts a track. It then opens a task whose onAudio writes each
 * frame only while that track is still current. It sends run-task, the whole text and finish-task,
 * then suspends until finished. stop silences the track and completes finished, and speak's
 * finally block then closes the socket and releases the track.
 */
package me.rensalio.xiaotonghua.voice

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import org.json.JSONObject

/**
 * Bailian speech synthesis: the text goes up as one continue-task, PCM comes back as binary frames
 * and is played through an [AudioTrack] until task-finished. [stop] ends playback at once.
 */
class BailianTtsClient(
    private val apiKey: String,
    private val baseUrl: String,
    private val model: String,
    private val voice: String,
) : TtsClient {
    override val providerName = "Bailian TTS"
    override val isStub = false

    @Volatile private var current: BailianTask? = null
    @Volatile private var track: AudioTrack? = null

    override suspend fun speak(text: String) {
        stop()
        // The buffer is at least 22,050 bytes, which at 22,050 × 2 = 44,100 bytes/s is about half
        // a second of audio.
        val minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        @Suppress("DEPRECATION")
        val out = AudioTrack(
            AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuffer, SAMPLE_RATE), AudioTrack.MODE_STREAM,
        )
        out.play()
        track = out
        // The identity check drops frames that arrive after stop, or after a newer speak took
        // over, instead of writing them to a stopped track.
        val task = BailianTask(apiKey, baseUrl, onAudio = { pcm ->
            if (track === out) out.write(pcm.toByteArray(), 0, pcm.size)
        })
        current = task
        try {
            val parameters = JSONObject().put("text_type", "PlainText").put("voice", voice)
                .put("format", "pcm").put("sample_rate", SAMPLE_RATE)
            task.send("run-task", BailianTask.runTaskPayload("tts", "SpeechSynthesizer", model, parameters))
            // If this throws VoiceFailure, the finally block still closes the socket and releases
            // the track.
            task.awaitStarted()
            task.send("continue-task", JSONObject().put("input", JSONObject().put("text", text)))
            task.send("finish-task", JSONObject().put("input", JSONObject()))
            // Returns when task-finished arrives or stop completes it. Throws if fail ran first.
            task.finished.await()
        } finally {
            task.close()
            // Clears the field only if it still holds this call's track, leaving a newer one
            // untouched.
            if (track === out) track = null
            runCatching { out.stop() }
            out.release()
        }
    }

    override fun stop() {
        // Pause then flush drops audio still buffered, and any error is ignored.
        track?.let { runCatching { it.pause(); it.flush() } }
        track = null
        // Lets a speak() in progress return normally.
        current?.finished?.complete(Unit)
        current = null
    }

    private companion object {
        /**
         * The same rate is used for the track and requested from the server, so the PCM plays at
         * the right speed.
         */
        const val SAMPLE_RATE = 22_050
    }
}
