/*
 * Streams microphone audio to a BailianTask and turns its result payloads into transcript
 * callbacks. start first tears down any earlier session with stop. It then opens the task and
 * waits for task-started, and only then opens the AudioRecord and launches a pump thread that
 * reads 100 ms frames and sends them. The recorder field doubles as the pump's run flag. stop
 * clears it, joins the thread for up to half a second, releases the microphone, then sends
 * finish-task and closes the socket.
 */
package me.rensalio.xiaotonghua.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Bailian realtime recognition: 16 kHz mono 16-bit PCM from the microphone goes up the socket,
 * result-generated sentences come back as [TranscriptListener] calls (final once the sentence ends).
 */
class BailianAsrClient(
    private val context: Context,
    private val apiKey: String,
    private val baseUrl: String,
    private val model: String,
) : AsrClient {
    override val providerName = "Bailian ASR"
    override val isStub = false

    @Volatile private var task: BailianTask? = null
    @Volatile private var recorder: AudioRecord? = null
    private var pump: Thread? = null

    /** Returns once the task has started and the microphone is recording. */
    override suspend fun start(onText: TranscriptListener) {
        // Calling stop first means a repeated start never leaves an older recorder, pump thread or
        // socket running.
        stop()
        // Throws IllegalStateException before any socket is opened when the permission is missing.
        check(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            "microphone not allowed"
        }
        // Payloads without output.sentence, and sentences flagged as heartbeat, are dropped.
        // Otherwise the text goes on together with its sentence_end flag.
        val next = BailianTask(apiKey, baseUrl, onResult = { payload ->
            val sentence = payload.optJSONObject("output")?.optJSONObject("sentence")
            if (sentence != null && !sentence.optBoolean("heartbeat")) {
                onText.onTranscript(sentence.optString("text"), sentence.optBoolean("sentence_end"))
            }
        })
        task = next
        next.send(
            "run-task",
            BailianTask.runTaskPayload(
                "asr", "recognition", model,
                JSONObject().put("format", "pcm").put("sample_rate", SAMPLE_RATE),
            ),
        )
        // If the start wait fails, by timeout or by task-failed, the socket is closed before
        // rethrowing, and no microphone is opened.
        try {
            next.awaitStarted()
        } catch (e: Throwable) {
            next.close()
            throw e
        }
        // The buffer holds at least four frames, 4 × 3,200 = 12,800 bytes, or the platform minimum
        // if that is larger.
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val mic = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, FRAME_BYTES * 4),
        )
        mic.startRecording()
        recorder = mic
        pump = thread(name = "bailian-asr-mic") {
            val frame = ByteArray(FRAME_BYTES)
            // The loop ends once stop replaces recorder, or when read returns a negative error
            // code. Zero-byte reads send nothing.
            while (recorder === mic) {
                val n = mic.read(frame, 0, frame.size)
                if (n < 0) break
                // Only the first n bytes of the reused frame are sent.
                if (n > 0) next.sendAudio(frame, n)
            }
        }
    }

    override suspend fun stop() {
        val mic = recorder
        recorder = null
        // Joining on Dispatchers.IO keeps the caller's thread free. After 500 ms the microphone is
        // released even if the pump has not finished.
        withContext(Dispatchers.IO) { pump?.join(500) }
        pump = null
        // stop can throw if the recorder is not recording, so it is wrapped. release runs either
        // way.
        mic?.let { runCatching { it.stop() }; it.release() }
        task?.let {
            // finish-task is sent and the socket is closed straight after, without waiting for
            // task-finished.
            it.send("finish-task", JSONObject().put("input", JSONObject()))
            it.close()
        }
        task = null
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        /**
         * 16,000 samples/s × 2 bytes × 0.1 s = 3,200 bytes.
         */
        const val FRAME_BYTES = 3_200 // 100 ms
    }
}
