// Stand-in for Bailian's (DashScope's) realtime voice service (an outside server): its duplex
// WebSocket {base}/api-ws/v1/inference on 127.0.0.1, served by okhttp's MockWebServer, with the same
// run-task / continue-task / finish-task protocol. The synthesiser turns text into PCM that carries
// it (each UTF-8 byte b as the 16-bit sample 0x100 + b, then silence); the recogniser reads such PCM
// back into text, a sentence ending at the first 0.1 s of silence. A wrong key is refused (401).
package stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class BailianStandIn(private val apiKey: String) : AutoCloseable {
    val server = MockWebServer()

    /** What the app's voice base-URL setting is set to. */
    val baseUrl: String

    /** The texts the synthesiser was asked to speak, in order. */
    val synthesised: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path != "/api-ws/v1/inference" -> MockResponse().setResponseCode(404)
                request.getHeader("Authorization") != "Bearer $apiKey" -> MockResponse().setResponseCode(401)
                else -> MockResponse().withWebSocketUpgrade(Session())
            }
        }
        server.start()
        baseUrl = server.url("/").toString().trimEnd('/')
    }

    /** Stops serving; open connections drop, as on a broken line. */
    override fun close() {
        // A client may still hold a connection open; the server's threads are left to end with it.
        runCatching { server.shutdown() }
    }

    private inner class Session : WebSocketListener() {
        private var taskId = ""
        private var task = ""
        private val text = StringBuilder()
        private val heard = ByteArrayOutputStream()
        private var heardAtLastResult = 0
        private var silence = 0

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            val header = message.getJSONObject("header")
            val payload = message.optJSONObject("payload") ?: JSONObject()
            when (header.getString("action")) {
                "run-task" -> {
                    taskId = header.getString("task_id")
                    task = payload.getString("task")
                    event(webSocket, "task-started", JSONObject())
                }
                "continue-task" -> this.text.append(payload.getJSONObject("input").optString("text"))
                "finish-task" -> {
                    if (task == "tts") {
                        synthesised += this.text.toString()
                        synthesize(this.text.toString()).toList().chunked(CHUNK).forEach {
                            webSocket.send(it.toByteArray().toByteString())
                        }
                    } else if (heard.size() > 0) {
                        sentence(webSocket, end = true)
                    }
                    event(webSocket, "task-finished", JSONObject())
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val samples = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            while (samples.hasRemaining()) {
                val s = samples.get().toInt()
                if (s == 0) {
                    silence++
                    if (silence == SENTENCE_GAP && heard.size() > 0) sentence(webSocket, end = true)
                } else {
                    silence = 0
                    heard.write(s - 0x100)
                }
            }
            if (heard.size() > heardAtLastResult) sentence(webSocket, end = false)
        }

        /** A result-generated event for what was heard so far; an ended sentence starts a new one. */
        private fun sentence(webSocket: WebSocket, end: Boolean) {
            val said = heard.toString(Charsets.UTF_8.name()).trimEnd('\uFFFD')
            heardAtLastResult = heard.size()
            if (end) {
                heard.reset()
                heardAtLastResult = 0
            }
            val sentence = JSONObject().put("text", said).put("sentence_end", end).put("heartbeat", false)
            event(webSocket, "result-generated", JSONObject().put("output", JSONObject().put("sentence", sentence)))
        }

        private fun event(webSocket: WebSocket, name: String, payload: JSONObject) {
            val header = JSONObject().put("task_id", taskId).put("event", name).put("attributes", JSONObject())
            webSocket.send(JSONObject().put("header", header).put("payload", payload).toString())
        }
    }

    companion object {
        private const val CHUNK = 4_096
        private const val SENTENCE_GAP = 1_600 // 0.1 s at 16 kHz

        /** PCM (16-bit little-endian) that carries [text], followed by 0.2 s of silence at 16 kHz. */
        fun synthesize(text: String): ByteArray {
            val utf8 = text.toByteArray(Charsets.UTF_8)
            val out = ByteBuffer.allocate((utf8.size + 2 * SENTENCE_GAP) * 2).order(ByteOrder.LITTLE_ENDIAN)
            utf8.forEach { out.putShort((0x100 + (it.toInt() and 0xff)).toShort()) }
            return out.array()
        }
    }
}
