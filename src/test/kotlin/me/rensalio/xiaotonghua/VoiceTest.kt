/*
 * Exercises the voice call and spoken text-chat replies through the UI against BailianStandIn.
 * Robolectric's shadow AudioRecord plays speech from BailianStandIn.synthesize into the
 * microphone, and a shadow AudioTrack listener records what the speaker plays. heardFromSpeaker
 * decodes those bytes back into text, so each test can compare text at both ends. useVoice
 * registers the speaker listener, so it has to run before any playback the test checks. After each
 * test, reset removes the listener, clears the microphone source and closes the server.
 */
package me.rensalio.xiaotonghua

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import me.rensalio.xiaotonghua.call.CallState
import me.rensalio.xiaotonghua.chat.TextChatPhase
import me.rensalio.xiaotonghua.chat.TextChatState
import me.rensalio.xiaotonghua.llm.KidFriendlyErrors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import stubs.BailianStandIn

class VoiceTest : AppTest() {
    private val standIn = BailianStandIn(apiKey = "bl-good")
    /**
     * Written by the audio listener and read by the test thread; both sides lock on it.
     */
    private val played = ByteArrayOutputStream()
    /**
     * Appends the bytes of every AudioTrack write.
     */
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(played) { played.write(data) } }

    @After
    fun reset() {
        ShadowAudioTrack.removeAudioDataListener(speaker)
        ShadowAudioRecord.clearSource()
        standIn.close()
    }

    /** What a parent does in the settings: the voice key, and the base URL pointed at the stand-in. */
    private fun useVoice(key: String) {
        // Registering here means playback before useVoice is not recorded, as in the first half of
        // the sample-voice test.
        ShadowAudioTrack.addAudioDataListener(speaker)
        runBlocking { app.container.settingsRepository.save(rule.vm.settings.value.copy(bailianApiKey = key, bailianBaseUrl = standIn.baseUrl)) }
        // Waits until the view model's settings carry the key and base URL, so the call or chat
        // that follows uses them.
        rule.advanceUntil { rule.vm.settings.value.let { it.bailianApiKey == key && it.bailianBaseUrl == standIn.baseUrl } }
    }

    /** The microphone hears [words] as the stand-in would say them, then silence. */
    private fun childSays(words: String) {
        // Granting the permission lets the call start without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val speech = BailianStandIn.synthesize(words)
        var at = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(10)
                // The whole requested range is zeroed first, so reads after the speech is used up
                // deliver silence.
                java.util.Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, 0)
                // Copies what is left of the speech, capped at the request size and never below 0.
                // With 1,000 bytes of speech and 640-byte reads, the first read copies 640, the
                // second 360 and the third 0.
                val n = minOf(sizeInBytes, speech.size - at).coerceAtLeast(0)
                System.arraycopy(speech, at, audioData, offsetInBytes, n)
                at += n
                // Always reports a full buffer, so the recorder never sees the input end.
                return sizeInBytes
            }
        })
    }

    /** What the speaker played, read back the way the stand-in's recogniser reads PCM. */
    private fun heardFromSpeaker(): String = synchronized(played) {
        val pcm = played.toByteArray()
        // Reads little-endian 16-bit samples: the low byte masked to 0..255, ORed with the high
        // byte shifted up by 8.
        val bytes = (0 until pcm.size / 2).map { (pcm[2 * it].toInt() and 0xff) or (pcm[2 * it + 1].toInt() shl 8) }
            .filter { it != 0 }.map { (it - 0x100).toByte() }
        String(bytes.toByteArray(), Charsets.UTF_8)
    }

    @Test
    fun callHearsTheMicrophoneAndAnswersAloud() {
        useVoice("bl-good")
        childSays("我想听恐龙的故事")
        val seen = mutableListOf<CallState>()
        // Collects every state, so the brief Listening state carrying the recognised words can be
        // checked after it has passed.
        rule.activity.lifecycleScope.launch { rule.vm.callState.collect { seen += it } }
        rule.onNodeWithText("打给小安").performClick()
        rule.advanceUntil { rule.vm.callState.value is CallState.Speaking }
        assertTrue(seen.contains(CallState.Listening("我想听恐龙的故事")))
        val reply = (rule.vm.callState.value as CallState.Speaking).line
        // The reply is shown wrapped in 「」.
        rule.onNodeWithText("「$reply」").assertExists()
        // The call is back to Listening only after the reply has been synthesised and played.
        rule.advanceUntil { rule.vm.callState.value is CallState.Listening }
        // The reply is the only text sent for synthesis.
        assertEquals(listOf(reply), standIn.synthesised)
        assertEquals(reply, heardFromSpeaker())
        // The recognised line is stored as the first turn of the session.
        assertEquals("我想听恐龙的故事", app.container.transcriptRepository.loadForSession().first().text)
    }

    @Test
    fun wrongVoiceKeyEndsTheCallKindly() {
        useVoice("bl-wrong")
        childSays("你好")
        rule.onNodeWithText("打给小安").performClick()
        rule.advanceUntil { rule.vm.callState.value is CallState.Failed }
        rule.onNodeWithText(KidFriendlyErrors.BAD_KEY).assertExists()
    }

    @Test
    fun refusedMicrophoneEndsInTheKidFriendlyText() {
        useVoice("bl-good")
        // With the permission denied, tapping call makes the activity ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithText("打给小安").performClick()
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.advanceUntil { rule.vm.callState.value is CallState.Failed }
        // A refused microphone ends the call with the STUCK text.
        rule.onNodeWithText(KidFriendlyErrors.STUCK).assertExists()
    }

    @Test
    fun textChatSpeaksRepliesWhenTurnedOn() {
        useVoice("bl-good")
        rule.onNodeWithText("打字跟小安聊").performClick()
        // The chat opens muted, showing 小安不出声; the only toggleable node turns speech on.
        rule.onNodeWithText("小安不出声").assertExists()
        rule.onNode(isToggleable()).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("唱首歌")
        rule.onNodeWithContentDescription("发送").performClick()
        // Two bubbles are the child's line and the reply.
        rule.advanceUntil {
            (rule.vm.textChatState.value as TextChatState.Active).let { it.phase == TextChatPhase.WaitingForChild && it.bubbles.size == 2 }
        }
        val reply = (rule.vm.textChatState.value as TextChatState.Active).bubbles.last().text
        assertEquals(reply, heardFromSpeaker())
    }

    @Test
    fun testVoicePlaysTheSampleOrSaysItIsAStub() {
        // Uses the default PIN 1234.
        rule.openParentSettings()
        rule.onNodeWithText("试听声音").performScrollTo().performClick()
        // With no Bailian key the test button reports the stub voice. runCatching turns a failed
        // assertExists into false, so advanceUntil keeps polling for up to 5,000 ms.
        rule.advanceUntil(5_000) { runCatching { rule.onNodeWithText("还没填百炼密钥，现在是练习用的声音").assertExists() }.isSuccess }

        useVoice("bl-good")
        rule.onNodeWithText("试听声音").performScrollTo().performClick()
        rule.advanceUntil { runCatching { rule.onNodeWithText("播放完了").assertExists() }.isSuccess }
        // Once the key is saved, the sample greeting is synthesised and played, and it decodes
        // back to the same text.
        assertEquals("你好呀，我是小安", heardFromSpeaker())
    }
}
