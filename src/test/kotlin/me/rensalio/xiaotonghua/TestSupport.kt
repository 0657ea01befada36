package me.rensalio.xiaotonghua

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import me.rensalio.xiaotonghua.parent.SecureSecretsStore
import me.rensalio.xiaotonghua.parent.parentSettingsStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import me.rensalio.xiaotonghua.call.CallViewModel
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.HostRunner

/** A test of the app as the host starts it: XiaotonghuaApp, then MainActivity. */
@RunWith(HostRunner::class)
abstract class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    val app get() = rule.activity.application as XiaotonghuaApp

    @After
    fun resetAfterTest() {
        // Runs after every app test, so no settings, secrets or view model factory carry over.
        resetProcess(rule.activity)
    }
}

/** The activity's own view model, the one MainActivity's viewModel() returns. */
val AndroidComposeTestRule<*, MainActivity>.vm: CallViewModel
    get() = ViewModelProvider(activity)[CallViewModel::class.java]

/** Moves the main looper's clock (the app's coroutine delays) on by [ms], settling the UI on the way. */
fun AndroidComposeTestRule<*, *>.advance(ms: Long, step: Long = 100) {
    var left = ms
    while (left > 0) {
        // Steps of at most [step] ms let the UI settle between slices. For example, 250 ms runs as
        // 100, 100, 50.
        val d = minOf(step, left)
        // Runs the main-looper tasks that fall due within this slice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d))
        waitForIdle()
        left -= d
    }
}

/** Advances the app's clock until [condition] holds (work on other threads gets real time too). */
fun AndroidComposeTestRule<*, *>.advanceUntil(maxMs: Long = 30_000, condition: () -> Boolean) {
    var spent = 0L
    while (!condition()) {
        // Gives up with an IllegalStateException once [maxMs] of app time has passed.
        check(spent < maxMs) { "condition not met within $maxMs ms of app time" }
        // The looper clock is simulated. The sleep gives work on other threads some real time
        // between slices.
        Thread.sleep(10)
        advance(100)
        // Counts app time, not wall time.
        spent += 100
    }
}

/**
 * Robolectric runs every test in one process, but the app keeps per-process singletons: the
 * settings DataStore, the encrypted preferences, and lifecycle's AndroidViewModelFactory, which
 * would hand the next test's view model the first test's Application. Each app test ends by
 * emptying them.
 */
fun resetProcess(context: Context) {
    runBlocking { context.parentSettingsStore.edit { it.clear() } }
    SecureSecretsStore(context).apply {
        // Empty strings overwrite each secret, so the next test starts with no key, no PIN and no
        // transcript.
        setDeepseekApiKey("")
        setBailianApiKey("")
        setParentPin("")
        clearConversationTranscript()
    }
    // Clears the cached factory by reflection. If the field is renamed, this throws and every app
    // test fails at teardown.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

/** Through the parent door: hold the ring until it opens, then the PIN. */
fun AndroidComposeTestRule<*, MainActivity>.openParentSettings(pin: String = "1234") {
    onNodeWithText("爸爸妈妈入口").performClick()
    onNodeWithContentDescription("按住圆圈不放开").performTouchInput { down(center) }
    // The ring opens only while held. The Compose clock is moved on 1.7 s with the finger still
    // down.
    mainClock.advanceTimeBy(1_700)
    // Releases on the root, since the ring may have left the screen once the door opened.
    onRoot().performTouchInput { up() }
    onNode(hasSetTextAction()).performTextInput(pin)
}
