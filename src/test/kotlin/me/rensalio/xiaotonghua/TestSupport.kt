package me.rensalio.xiaotonghua

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import me.rensalio.xiaotonghua.parent.SecureSecretsStore
import me.rensalio.xiaotonghua.parent.parentSettingsStore
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import me.rensalio.xiaotonghua.call.CallViewModel
import org.robolectric.Shadows.shadowOf

/** The activity's own view model, the one MainActivity's viewModel() returns. */
val AndroidComposeTestRule<*, MainActivity>.vm: CallViewModel
    get() = ViewModelProvider(activity)[CallViewModel::class.java]

/** Moves the main looper's clock (the app's coroutine delays) on by [ms], settling the UI on the way. */
fun AndroidComposeTestRule<*, *>.advance(ms: Long, step: Long = 100) {
    var left = ms
    while (left > 0) {
        val d = minOf(step, left)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d))
        waitForIdle()
        left -= d
    }
}

/** Advances the app's clock until [condition] holds (work on other threads gets real time too). */
fun AndroidComposeTestRule<*, *>.advanceUntil(maxMs: Long = 30_000, condition: () -> Boolean) {
    var spent = 0L
    while (!condition()) {
        check(spent < maxMs) { "condition not met within $maxMs ms of app time" }
        Thread.sleep(10)
        advance(100)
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
        setDeepseekApiKey("")
        setBailianApiKey("")
        setParentPin("")
        clearConversationTranscript()
    }
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}
