/*
 * Sends one chat turn to a DeepSeek-compatible endpoint and returns the reply text. The request is
 * built from the system prompt, the earlier turns in order and the new user text, then run on the
 * IO dispatcher through one OkHttp client held in the companion. Every way of failing (a blank
 * key, a non-2xx status, an I/O error, or a body with no usable content) ends as an LlmFailure
 * whose message comes from the companion's mapping helpers. Callers therefore only need to catch
 * one exception type.
 */
package me.rensalio.xiaotonghua.llm

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * DeepSeek's OpenAI-style chat API: POST {baseUrl}/chat/completions. Every failure is thrown as
 * an [LlmFailure] whose message is a [KidFriendlyErrors] text, so forDisplay can show it.
 */
class DeepSeekClient(
    private val apiKey: String,
    private val baseUrl: String,
    private val model: String,
) : LlmClient {
    override val providerName: String = "DeepSeek"
    override val isStub: Boolean = false

    override suspend fun reply(systemPrompt: String, history: List<ChatTurn>, userText: String): String =
        withContext(Dispatchers.IO) {
            // Checked before any request is built, so a blank key never reaches the network.
            if (apiKey.isBlank()) throw LlmFailure(KidFriendlyErrors.MISSING_KEY)
            val messages = JSONArray()
            messages.put(message("system", systemPrompt))
            // History roles map to the API's role names. The new text goes last, so two history
            // turns give four messages: system, two history turns, then the user's text.
            history.forEach { turn ->
                messages.put(message(if (turn.role == ChatRole.User) "user" else "assistant", turn.text))
            }
            messages.put(message("user", userText))
            val body = JSONObject().put("model", model).put("messages", messages).put("stream", false)
            // Spaces and trailing slashes are trimmed from the base, so a base ending in '/'
            // reaches the same endpoint as one without it.
            val request = Request.Builder()
                .url(baseUrl.trim().trimEnd('/') + "/chat/completions")
                .header("Authorization", "Bearer ${apiKey.trim()}")
                .post(body.toString().toRequestBody(JSON))
                .build()
            val raw = try {
                // use closes the response on every path. The status failure thrown inside it is an
                // LlmFailure, a RuntimeException and not an IOException, so the catch below lets
                // it pass with its status message intact.
                http.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) throw LlmFailure(messageForStatus(resp.code))
                    resp.body?.string().orEmpty()
                }
            } catch (e: IOException) {
                throw LlmFailure(messageForIo(e))
            }
            // Malformed JSON, missing choices or a missing message all fall back to "", which then
            // fails the same way as an empty reply.
            val content = runCatching {
                JSONObject(raw).getJSONArray("choices").getJSONObject(0).getJSONObject("message").optString("content")
            }.getOrDefault("").trim()
            content.ifEmpty { throw LlmFailure(KidFriendlyErrors.EMPTY_REPLY) }
        }

    /** A failed request; the message is always one of [KidFriendlyErrors]' texts. */
    class LlmFailure(message: String) : RuntimeException(message)

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * Shared by every client instance, with a 15 s connect limit and a 45 s read limit for a
         * full non-streamed reply.
         */
        private val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .build()

        private fun message(role: String, content: String) = JSONObject().put("role", role).put("content", content)

        /**
         * For example, 401 and 403 both give BAD_KEY, 429 gives RATE_LIMIT, and 500 gives
         * httpOther(500).
         */
        fun messageForStatus(code: Int): String = when (code) {
            401, 403 -> KidFriendlyErrors.BAD_KEY
            429 -> KidFriendlyErrors.RATE_LIMIT
            else -> KidFriendlyErrors.httpOther(code)
        }

        /** A timeout reads as a slow line; any other I/O failure as a broken one. */
        fun messageForIo(error: IOException): String =
            if (error is InterruptedIOException) KidFriendlyErrors.NETWORK_SLOW else KidFriendlyErrors.NETWORK_BROKEN
    }
}
