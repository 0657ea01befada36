/*
 * Checks the daily usage counter, which starts again on a new day, by writing the raw DataStore
 * keys before reading through the repository. It also checks the arithmetic of
 * remainingSecondsToday and isOverDailyLimit on ParentSettings itself.
 */
package me.rensalio.xiaotonghua.parent

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.test.core.app.ApplicationProvider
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
class ParentSettingsTest {
    private val app = ApplicationProvider.getApplicationContext<XiaotonghuaApp>()
    private val repo = app.container.settingsRepository

    @After
    fun reset() {
        resetProcess(app)
    }

    @Test
    fun usedSecondsRestartOnANewDay() = runBlocking {
        val today = ParentSettingsRepository.todayEpochDay()
        // Writes 500 seconds under the previous day's epoch.
        app.parentSettingsStore.edit {
            it[longPreferencesKey("used_seconds_today")] = 500L
            it[longPreferencesKey("usage_day_epoch")] = today - 1
        }
        // Usage recorded on an earlier day reads as 0.
        assertEquals(0L, repo.settings.first().usedSecondsToday)
        repo.addUsedSeconds(1)
        repo.addUsedSeconds(1)
        val s = repo.settings.first()
        assertEquals(2L, s.usedSecondsToday)
        // Adding counts from 0, giving 2, and stamps today's day.
        assertEquals(today, s.usageDayEpoch)
    }

    @Test
    fun remainingTimeAndOverLimit() {
        val s = ParentSettings(dailyLimitMinutes = 20, usedSecondsToday = 1_100)
        // 20 minutes is 1,200 seconds, and 1,200 − 1,100 = 100.
        assertEquals(100L, s.remainingSecondsToday)
        assertFalse(s.isOverDailyLimit)
        // Going over the limit floors the remaining time at 0.
        assertEquals(0L, s.copy(usedSecondsToday = 1_300).remainingSecondsToday)
        // Exactly reaching the limit counts as over it.
        assertTrue(s.copy(usedSecondsToday = 1_200).isOverDailyLimit)
        // A limit of 0 is over at once; save would clamp this to 1, but the settings object itself
        // keeps 0.
        assertTrue(ParentSettings(dailyLimitMinutes = 0).isOverDailyLimit)
    }
}
