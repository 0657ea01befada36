/*
 * Wraps one OkHttp WebSocket per task and exposes its progress through two deferreds. started
 * completes on task-started and finished on task-finished, while fail completes both exceptionally
 * with a VoiceFailure. Text frames are parsed as JSON and routed by header.event, binary frames go
 * to onAudio, and a socket failure or server close ends the task as failed. Callers send run-task
 * built by runTaskPayload, wait in awaitStarted, then stream continue-task messages or audio, send
 * finish-task and close. The socket opens as soon as the object is built, and all tasks share one
 * OkHttpClient.
 */
package me.rensalio.xiaotonghua.voice

import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import me.rensalio.xiaotonghua.llm.KidFriendlyErrors
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/** A voice failure; the message is always one of [KidFriendlyErrors]' texts. */
class VoiceFailure(message: String) : RuntimeException(message)

/**
 * One duplex task on Bailian's (DashScope's) inference WebSocket, {baseUrl}/api-ws/v1/inference:
 * run-task → task-started → continue-task / audio frames → finish-task → task-finished.
 */
internal class BailianTask(
    apiKey: String,
    baseUrl: String,
    private val onResult: (JSONObject) -> Unit = {},
    private val onAudio: (ByteString) -> Unit = {},
) {
    // A random UUID with its dashes removed gives a 32-character hex id, which send puts into
    // every message.
    private val taskId = UUID.randomUUID().toString().replace("-", "")
    private val started = CompletableDeferred<Unit>()
    // Public so callers can await it, or complete it early as the TTS client's stop does.
    val finished = CompletableDeferred<Unit>()

    // baseUrl loses surrounding whitespace and trailing slashes first, so a base of "x/" and a
    // base of "x" both become "x/api-ws/v1/inference".
    private val socket: WebSocket = http.newWebSocket(
        Request.Builder()
            .url(baseUrl.trim().trimEnd('/') + "/api-ws/v1/inference")
            .header("Authorization", "Bearer ${apiKey.trim()}")
            .build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not valid JSON are ignored, and events not listed in the when
                // fall through with no effect.
                val event = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (event.optJSONObject("header")?.optString("event")) {
                    "task-started" -> started.complete(Unit)
                    "task-finished" -> finished.complete(Unit)
                    "task-failed" -> fail(KidFriendlyErrors.LINE_KNOT)
                    "result-generated" -> onResult(event.optJSONObject("payload") ?: JSONObject())
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onAudio(bytes)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // HTTP 401 or 403 maps to BAD_KEY. Any other failure maps to NETWORK_BROKEN,
                // including one with no response.
                fail(if (response?.code == 401 || response?.code == 403) KidFriendlyErrors.BAD_KEY else KidFriendlyErrors.NETWORK_BROKEN)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // A server close after task-finished changes nothing, because
                // completeExceptionally has no effect on an already completed deferred.
                fail(KidFriendlyErrors.NETWORK_BROKEN)
                webSocket.close(1000, null)
            }
        },
    )

    /** Ends the task as failed, unless it already ended. */
    fun fail(message: String) {
        // Each call only takes effect on a deferred that is still active. After task-started, only
        // finished is failed.
        started.completeExceptionally(VoiceFailure(message))
        finished.completeExceptionally(VoiceFailure(message))
    }

    fun send(action: String, payload: JSONObject) {
        // Every message is marked duplex and carries this task's id.
        val header = JSONObject().put("action", action).put("task_id", taskId).put("streaming", "duplex")
        socket.send(JSONObject().put("header", header).put("payload", payload).toString())
    }

    // Only the first length bytes are copied into the frame.
    fun sendAudio(pcm: ByteArray, length: Int) = socket.send(pcm.toByteString(0, length))

    // A timeout becomes VoiceFailure(NETWORK_SLOW). A failure set by fail is rethrown as its own
    // VoiceFailure.
    suspend fun awaitStarted() = try {
        withTimeout(START_TIMEOUT_MS) { started.await() }
    } catch (_: TimeoutCancellationException) {
        throw VoiceFailure(KidFriendlyErrors.NETWORK_SLOW)
    }

    fun close() {
        socket.close(1000, null)
    }

    companion object {
        /**
         * Ten seconds for task-started before awaitStarted gives up.
         */
        private const val START_TIMEOUT_MS = 10_000L

        /**
         * A read timeout of 0 disables it, so a long quiet socket stays open. Only connecting is
         * capped at 10 s.
         */
        private val http = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS).build()

        /** run-task's payload for [task] ("asr" or "tts"). */
        fun runTaskPayload(task: String, function: String, model: String, parameters: JSONObject): JSONObject =
            JSONObject().put("task_group", "audio").put("task", task).put("function", function).put("model", model)
                .put("parameters", parameters).put("input", JSONObject())
    }
}
