/*
 * Checks the rules ParentSettingsRepository applies when saving, using the app's own container. A
 * PIN is reduced to four digits or falls back to the default, verifyPin ignores separators, and
 * the daily limit is clamped. It also checks that LongTermMemoryRepository moves legacy facts from
 * SecureSecretsStore into brain pages. resetProcess empties the shared stores after each test.
 */
package me.rensalio.xiaotonghua.parent

import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.rensalio.xiaotonghua.XiaotonghuaApp
import me.rensalio.xiaotonghua.resetProcess
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.HostRunner

@RunWith(HostRunner::class)
class ParentRulesTest {
    private val app = ApplicationProvider.getApplicationContext<XiaotonghuaApp>()
    private val repo = app.container.settingsRepository

    @After
    fun reset() {
        resetProcess(app)
    }

    /**
     * Saves, then reads the stored settings back, so assertions see the normalised values.
     */
    private fun saved(update: ParentSettings) = runBlocking {
        repo.save(update)
        repo.settings.first()
    }

    @Test
    fun pinKeepsFourDigitsAndFallsBackToTheDefault() {
        // 12a345 keeps the digits 12345, five rather than four, so the default 1234 is used.
        assertEquals("1234", saved(ParentSettings(parentPin = "12a345")).parentPin)
        assertEquals("9876", saved(ParentSettings(parentPin = "98-76")).parentPin)
        // ab has no digits at all and also falls back to 1234.
        assertEquals("1234", saved(ParentSettings(parentPin = "ab")).parentPin)
        // The space in the entered PIN is ignored.
        assertTrue(repo.verifyPin("9876", "98 76"))
        assertFalse(repo.verifyPin("9876", "9877"))
    }

    @Test
    fun dailyLimitIsKeptWithinOneAndOneHundredTwenty() {
        // 0 is raised to 1 and 300 is lowered to 120.
        assertEquals(1, saved(ParentSettings(dailyLimitMinutes = 0)).dailyLimitMinutes)
        assertEquals(120, saved(ParentSettings(dailyLimitMinutes = 300)).dailyLimitMinutes)
    }

    @Test
    fun legacyFactsMoveIntoTheBrainPages() {
        val secrets = SecureSecretsStore(app)
        secrets.setMemoryFacts(listOf("喜欢恐龙", "喜欢恐龙", "爱画画"))
        val dir = File(app.filesDir, "legacy").apply { mkdirs() }
        val memory = LongTermMemoryRepository(secrets, dir)
        // The duplicate is dropped during the move.
        assertEquals(listOf("喜欢恐龙", "爱画画"), memory.facts.value)
        // The legacy list is emptied once its facts are moved.
        assertEquals(emptyList<String>(), secrets.readMemoryFacts())
    }
}
