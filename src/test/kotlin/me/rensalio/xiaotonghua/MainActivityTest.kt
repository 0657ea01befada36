/*
 * Drives the child-side UI through the AppTest rule. It clicks on-screen texts and content
 * descriptions and steps time with advanceUntil until the view model's callState reaches the
 * expected value. The tests cover the idle screen, one full voice turn with its stored transcript,
 * cancelling while connecting, and the daily limit that sends a call to the time-up screen.
 */
package me.rensalio.xiaotonghua

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import me.rensalio.xiaotonghua.call.CallState
import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.parent.ParentSettingsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * AppTest supplies rule, including rule.vm and advanceUntil, and app with its container.
 */
class MainActivityTest : AppTest() {
    @Test
    fun startShowsIdleScreen() {
        // All four entries must be visible right after launch, with no waiting.
        rule.onNodeWithText("小安在这儿").assertIsDisplayed()
        rule.onNodeWithText("打给小安").assertIsDisplayed()
        rule.onNodeWithText("打字跟小安聊").assertIsDisplayed()
        rule.onNodeWithText("爸爸妈妈入口").assertIsDisplayed()
    }

    @Test
    fun voiceCallGoesRoundAndIsRecorded() {
        rule.onNodeWithText("打给小安").performClick()
        rule.onNodeWithText("正在打给小安…").assertIsDisplayed()
        // A turn must pass through Listening, a partial transcript, Thinking and Speaking, in that
        // order.
        rule.advanceUntil { rule.vm.callState.value is CallState.Listening }
        rule.advanceUntil { (rule.vm.callState.value as? CallState.Listening)?.partialTranscript == "小安，" }
        rule.advanceUntil { rule.vm.callState.value == CallState.Thinking }
        rule.advanceUntil { rule.vm.callState.value is CallState.Speaking }
        // The reply is read from the state, so the test holds however it is worded, then checked
        // on screen inside 「」.
        val reply = (rule.vm.callState.value as CallState.Speaking).line
        rule.onNodeWithText("「$reply」").assertIsDisplayed()
        // Returning to Listening marks the end of the turn, and the pair is checked as stored by
        // then.
        rule.advanceUntil { rule.vm.callState.value is CallState.Listening }
        val stored = app.container.transcriptRepository.loadForSession()
        // The user line stored is the full sentence, not the partial seen earlier, and it comes
        // before the reply.
        assertEquals(listOf(ChatRole.User to "小安，你在吗", ChatRole.Assistant to reply), stored.map { it.role to it.text })

        rule.onNodeWithContentDescription("挂断").performClick()
        // Hanging up sets Ended at once, and Idle only follows as time advances.
        assertTrue(rule.vm.callState.value is CallState.Ended)
        rule.advanceUntil { rule.vm.callState.value == CallState.Idle }
        rule.onNodeWithText("打给小安").assertIsDisplayed()
    }

    @Test
    fun callCancelledWhileConnecting() {
        rule.onNodeWithText("打给小安").performClick()
        // Cancelling happens right after the click, before Listening is awaited.
        rule.onNodeWithContentDescription("不打了").performClick()
        rule.advanceUntil { rule.vm.callState.value == CallState.Idle }
        rule.onNodeWithText("打给小安").assertIsDisplayed()
    }

    @Test
    fun dailyLimitEndsCallAndGateReturnsToIdle() {
        val repo = app.container.settingsRepository
        val today = ParentSettingsRepository.todayEpochDay()
        // The limit is 1 minute = 60 s and 57 s are already used, so about 3 s of call remain. The
        // usage day is set to today's epoch day.
        runBlocking { repo.save(rule.vm.settings.value.copy(dailyLimitMinutes = 1, usedSecondsToday = 57, usageDayEpoch = today)) }
        // Waits until the view model sees the saved usage before placing the call.
        rule.advanceUntil { rule.vm.settings.value.usedSecondsToday == 57L }

        rule.onNodeWithText("打给小安").performClick()
        rule.advanceUntil { rule.vm.callState.value == CallState.DailyLimitReached }
        // Usage is counted up to at least the 60 s limit.
        assertTrue(rule.vm.settings.value.usedSecondsToday >= 60L)
        rule.onNodeWithText("今天聊得真开心").assertIsDisplayed()
        rule.onNodeWithText("好的，明天见").performClick()
        rule.onNodeWithText("打给小安").assertIsDisplayed()

        // Already over the limit: the call goes straight to the time-up screen.
        rule.onNodeWithText("打给小安").performClick()
        // No advancing is needed: the state is DailyLimitReached right after the click.
        assertEquals(CallState.DailyLimitReached, rule.vm.callState.value)
        rule.onNodeWithText("今天聊得真开心").assertIsDisplayed()
    }
}
