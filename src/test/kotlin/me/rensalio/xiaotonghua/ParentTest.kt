/*
 * Tests the parent area: the PIN gate, settings that must outlive the process, moving secrets out
 * of the old plain DataStore, and managing memory ideas. click and field scroll to a node before
 * acting, because the settings screen scrolls. Persistence is checked by building a second
 * AppContainer over the same app and reading its settings flow, not through the UI. Memory checks
 * read both the view model's memoryFacts and the prompt from container.systemPrompt.
 */
package me.rensalio.xiaotonghua

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.rensalio.xiaotonghua.di.AppContainer
import me.rensalio.xiaotonghua.parent.parentSettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ParentTest : AppTest() {
    /**
     * Scrolls the node into view before clicking.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Finds an editable node whose text equals label, which is how a labelled field is picked out.
     */
    private fun field(label: String): SemanticsNodeInteraction =
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    @Test
    fun doorThenPinThenBack() {
        // With "0000" the gate shows the wrong-PIN message, so the test then retries in the same
        // field.
        rule.openParentSettings(pin = "0000")
        rule.onNodeWithText("密码不对，再试一次").assertExists()
        // "12a34" opens the settings, so the letter is dropped and the digits are accepted.
        rule.onNode(hasSetTextAction()).performTextInput("12a34")
        rule.onNodeWithText("家长设置").assertExists()
        click("回到孩子那边")
        rule.onNodeWithText("打给小安").assertExists()
    }

    @Test
    fun settingsSurviveARestart() {
        rule.advanceUntil { rule.vm.settings.value.usageDayEpoch != 0L } // loaded from the stores
        rule.openParentSettings()
        field("DeepSeek 密钥").performTextInput("sk-test")
        field("百炼密钥").performTextInput("bl-test")
        // One press of 多一点 raises the limit to 25 minutes, as checked on screen and after the
        // restart.
        click("多一点")
        rule.onNodeWithText("25 分钟").assertExists()
        // The single toggleable node is the switch that childModeEnabled reflects at the end of
        // the test.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("已打开").assertExists()
        // "42x87" is saved as "4287", as the wait below shows.
        field("新密码（四位数字）").performTextInput("42x87")
        click("保存")
        rule.onNodeWithText("已保存").assertExists()
        // Waits until the view model holds the new PIN and limit, so the files are written before
        // a second container reads them.
        rule.advanceUntil { rule.vm.settings.value.let { it.parentPin == "4287" && it.dailyLimitMinutes == 25 } }

        // A new process: a fresh container over the same files.
        val s = runBlocking { AppContainer(app).settingsRepository.settings.first { it.parentPin == "4287" } }
        assertEquals("sk-test", s.deepseekApiKey)
        assertEquals("bl-test", s.bailianApiKey)
        assertEquals(25, s.dailyLimitMinutes)
        assertTrue(s.childModeEnabled)
    }

    @Test
    fun legacyPlaintextSecretsMoveIntoTheEncryptedStore() {
        runBlocking {
            // Writes a key and a PIN in plain form into the old preferences store.
            app.parentSettingsStore.edit {
                it[stringPreferencesKey("deepseek_api_key")] = "sk-legacy"
                it[stringPreferencesKey("parent_pin")] = "2468"
            }
        }
        val repo = AppContainer(app).settingsRepository
        // The new repository exposes the legacy values as its own settings.
        val s = runBlocking { repo.settings.first { it.parentPin == "2468" } }
        assertEquals("sk-legacy", s.deepseekApiKey)
        // The old store ends up empty, so the values were moved over and their plain copies
        // removed.
        rule.advanceUntil { runBlocking { app.parentSettingsStore.data.first() }.asMap().isEmpty() }
    }

    @Test
    fun memoryIdeasAddEditDeleteClear() {
        val container = app.container
        // Seeds a transcript pair so the clear below can be shown to remove transcripts too.
        container.transcriptRepository.recordPair("我喜欢恐龙", "恐龙真酷")
        rule.openParentSettings()
        field("新想法").performTextInput("喜欢恐龙")
        click("添加一条")
        field("新想法").performTextInput("爱画画")
        click("添加一条")
        assertEquals(listOf("喜欢恐龙", "爱画画"), rule.vm.memoryFacts.value)
        // Index 1 edits the second idea. Replacing its text keeps its place in the list.
        rule.onAllNodesWithText("修改")[1].performScrollTo().performClick()
        field("修改这条想法").performTextReplacement("爱画小猫")
        click("保存这条")
        assertEquals(listOf("喜欢恐龙", "爱画小猫"), rule.vm.memoryFacts.value)
        // Index 0 deletes the first idea, leaving only the edited one.
        rule.onAllNodesWithText("删除")[0].performScrollTo().performClick()
        assertEquals(listOf("爱画小猫"), rule.vm.memoryFacts.value)
        rule.onNodeWithText("爱画小猫").assertExists()
        // The next call's system prompt carries the ideas.
        assertTrue(container.systemPrompt(container.memoryRepository.currentFacts(), false).contains("- 爱画小猫"))

        // Clearing empties the ideas and the stored transcript, and the screen shows the empty
        // message.
        click("清空小安的记忆")
        assertEquals(emptyList<String>(), rule.vm.memoryFacts.value)
        rule.onNodeWithText("小安还没记住什么").assertExists()
        assertTrue(container.transcriptRepository.loadForSession().isEmpty())
        // After clearing, the next prompt no longer carries the idea.
        assertFalse(container.systemPrompt(container.memoryRepository.currentFacts(), false).contains("爱画小猫"))
    }
}
