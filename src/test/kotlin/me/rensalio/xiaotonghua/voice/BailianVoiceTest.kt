/*
 * Tests how the Bailian voice clients fail and stop over WebSocket. BailianTask runs against
 * BailianStandIn, whose close drops the open connection. BailianTtsClient runs against a server
 * that refuses its key. A hand-built MockWebServer session takes text but never finishes, which
 * lets the test time stop().
 */
package me.rensalio.xiaotonghua.voice

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import me.rensalio.xiaotonghua.llm.KidFriendlyErrors
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.BailianStandIn
import stubs.HostRunner

@RunWith(HostRunner::class)
class BailianVoiceTest {
    private val asrTask = BailianTask.runTaskPayload("asr", "recognition", "fun-asr-realtime", JSONObject())

    @Test
    fun aDroppedSocketEndsTheTaskKindly() = runBlocking {
        val standIn = BailianStandIn(apiKey = "bl-good")
        val task = BailianTask("bl-good", standIn.baseUrl)
        task.send("run-task", asrTask)
        // Waits for the task-started reply, so the drop below hits a running task rather than the
        // handshake.
        task.awaitStarted()
        standIn.close()
        // The 5 s timeout bounds the wait. A normal finish would leave failure null, and the !!
        // would then fail the test.
        val failure = runCatching { withTimeout(5_000) { task.finished.await() } }.exceptionOrNull()
        assertEquals(KidFriendlyErrors.NETWORK_BROKEN, KidFriendlyErrors.forDisplay(failure!!))
    }

    @Test
    fun aWrongKeyIsRefusedKindly() = runBlocking {
        BailianStandIn(apiKey = "bl-good").use { standIn ->
            val failure = runCatching { BailianTtsClient("bl-bad", standIn.baseUrl, "cosyvoice-v3-flash", "longanyang").speak("你好") }
            assertEquals(KidFriendlyErrors.BAD_KEY, KidFriendlyErrors.forDisplay(failure.exceptionOrNull()!!))
        }
    }

    @Test
    fun stopDuringPlaybackReturnsAtOnce() = runBlocking {
        // A service that starts the task, takes the text, and then never finishes speaking.
        val textArrived = CountDownLatch(1)
        val server = MockWebServer()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val header = JSONObject(text).getJSONObject("header")
                when (header.getString("action")) {
                    "run-task" -> webSocket.send("""{"header":{"event":"task-started","task_id":"${header.getString("task_id")}"},"payload":{}}""")
                    "continue-task" -> textArrived.countDown()
                }
            }
        }))
        server.start()
        val tts = BailianTtsClient("key", server.url("/").toString(), "cosyvoice-v3-flash", "longanyang")
        // runBlocking uses a single thread, so speak goes to Dispatchers.IO to leave this
        // coroutine free to call stop.
        val speaking = async(Dispatchers.IO) { tts.speak("从前有一座很高很高的山") }
        // The latch opens once continue-task arrives, so stop lands while speak is waiting for
        // audio that never comes.
        assertTrue(textArrived.await(5, TimeUnit.SECONDS))
        val start = System.nanoTime()
        tts.stop()
        withTimeout(1_000) { speaking.await() }
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(1))
        runCatching { server.shutdown() }
        // Makes the runBlocking block, and so the test method, return Unit rather than the Result
        // from runCatching.
        Unit
    }
}
