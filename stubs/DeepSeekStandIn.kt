// Stand-in for the DeepSeek chat API (an outside server): an OpenAI-style
// POST {base}/chat/completions on 127.0.0.1, served by okhttp's MockWebServer. Replies are computed
// from each request; a request without "Bearer <the key it was started with>" gets 401.
package stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class DeepSeekStandIn(private val apiKey: String) : AutoCloseable {
    val server = MockWebServer()

    /** What the app's DeepSeek base-URL setting is set to. */
    val baseUrl: String

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start()
        baseUrl = server.url("/").toString().trimEnd('/')
    }

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.path != "/chat/completions") return MockResponse().setResponseCode(404)
        if (request.getHeader("Authorization") != "Bearer $apiKey") {
            return MockResponse().setResponseCode(401).setBody("""{"error":{"message":"Authentication Fails"}}""")
        }
        val messages = JSONObject(request.body.clone().readUtf8()).getJSONArray("messages")
        val system = messages.getJSONObject(0).getString("content")
        val latest = messages.getJSONObject(messages.length() - 1).getString("content")
        // Replies are computed from the text, not produced by a model.
        val content = if (system.startsWith(DISTILL_PROMPT_START)) ideas(latest) else reply(latest, messages.length() - 2)
        // The body carries only choices, with no id, usage or finish_reason, unlike the real API.
        val choice = JSONObject().put("index", 0).put("message", JSONObject().put("role", "assistant").put("content", content))
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("choices", JSONArray().put(choice)).toString())
    }

    /** An ordinary turn: the child's latest words and how many turns came before them. */
    private fun reply(latest: String, earlierTurns: Int) = "小安听到你说「$latest」，我们之前聊了${earlierTurns}句。"

    /** The distiller's turn: one short idea per thing the child said, or NONE. */
    private fun ideas(transcript: String): String {
        val said = transcript.lines().filter { it.startsWith("孩子：") }.map { it.removePrefix("孩子：").trim() }
        return if (said.isEmpty()) "NONE" else said.joinToString("\n") { "- 聊过：${it.take(20)}" }
    }

    override fun close() {
        // A client may still hold a connection open; the server's threads are left to end with it.
        runCatching { server.shutdown() }
    }

    private companion object {
        const val DISTILL_PROMPT_START = "你是「小安脑」蒸馏助手"
    }
}
