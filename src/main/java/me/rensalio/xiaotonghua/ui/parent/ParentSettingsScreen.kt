/*
 * Shows every parent setting in one scrolling form. Setting fields edit a local working copy
 * through edit(), which also clears the saved mark. Save sends that copy to onSave with the new
 * PIN folded in and today's usage taken from the live settings. The memory list does not wait for
 * Save: each add, update, delete or clear goes straight to the MemoryActions callbacks, and the
 * list shown is the memoryFacts passed back in. The voice test and the update check run in the
 * screen's coroutine scope, and their outcomes are shown as notes.
 */
package me.rensalio.xiaotonghua.ui.parent

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import me.rensalio.xiaotonghua.BuildConfig
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.memory.LongTermMemory
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.form.FormFactor
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.update.AppUpdateChecker
import me.rensalio.xiaotonghua.update.AppUpdateChecker.CheckResult
import me.rensalio.xiaotonghua.voice.TtsClient
import me.rensalio.xiaotonghua.ui.theme.BodySans
import me.rensalio.xiaotonghua.ui.theme.Card
import me.rensalio.xiaotonghua.ui.theme.Coral
import me.rensalio.xiaotonghua.ui.theme.CoralDeep
import me.rensalio.xiaotonghua.ui.theme.Ink
import me.rensalio.xiaotonghua.ui.theme.InkSoft
import me.rensalio.xiaotonghua.ui.theme.KuaiLe

/** What the memory list can do; each call answers whether it was taken. */
class MemoryActions(
    val add: (String) -> Boolean,
    val update: (Int, String) -> Boolean,
    val delete: (Int) -> Boolean,
    val clearAll: () -> Unit,
)

/**
 * Everything behind the PIN: keys, voice, daily limit, child mode, a new PIN, 小安's memory and the
 * update check. Edits stay on screen until saved.
 */
@Composable
fun ParentSettingsScreen(
    settings: ParentSettings,
    memoryFacts: List<String>,
    memory: MemoryActions,
    onSave: (ParentSettings) -> Unit,
    ttsClientFor: (ParentSettings) -> TtsClient,
    checkUpdate: suspend () -> CheckResult = { AppUpdateChecker.check(BuildConfig.VERSION_CODE) },
    onBack: () -> Unit,
) {
    // The scope belongs to this screen, so leaving it cancels a voice test or update check still
    // running.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on settings: any new settings value from the caller replaces the working copy and
    // discards unsaved edits.
    var edited by remember(settings) { mutableStateOf(settings) }
    var newPin by remember { mutableStateOf("") }
    var saved by remember { mutableStateOf(false) }
    // voiceStatus and memoryNote hold string resource ids, with 0 meaning no note.
    var voiceStatus by remember { mutableStateOf(0) }
    var draftFact by remember { mutableStateOf("") }
    // The index of the fact being edited, or null while the field adds a new fact.
    var editing by remember { mutableStateOf<Int?>(null) }
    var memoryNote by remember { mutableStateOf(0) }
    var update by remember { mutableStateOf<CheckResult?>(null) }
    var checking by remember { mutableStateOf(false) }
    // Every edit copies the current working settings, so successive edits build on each other
    // rather than on the saved values.
    fun edit(change: ParentSettings.() -> ParentSettings) { edited = edited.change(); saved = false }

    PhoneColumn {
        Spacer(Modifier.height(24.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.parent_settings_title), color = Ink, fontSize = 28.sp, fontFamily = KuaiLe, modifier = Modifier.weight(1f))
            Link(stringResource(R.string.back_to_kid), onBack)
        }
        Note(stringResource(R.string.parent_settings_intro))

        Section(stringResource(R.string.mind_title))
        // The connected note follows the working copy, so it changes as soon as a key is typed,
        // before any save.
        Note(stringResource(if (edited.hasDeepSeekKey) R.string.mind_connected else R.string.mind_key_hint))
        Field(stringResource(R.string.deepseek_key), edited.deepseekApiKey) { edit { copy(deepseekApiKey = it) } }
        Field(stringResource(R.string.deepseek_base), edited.deepseekBaseUrl) { edit { copy(deepseekBaseUrl = it) } }
        Field(stringResource(R.string.deepseek_model), edited.deepseekModel) { edit { copy(deepseekModel = it) } }

        Section(stringResource(R.string.voice_connect))
        Note(stringResource(if (edited.hasBailianKey) R.string.voice_connected else R.string.voice_not_connected))
        Field(stringResource(R.string.bailian_key), edited.bailianApiKey) { edit { copy(bailianApiKey = it) } }
        Note(stringResource(R.string.asr_tts_bailian_note))
        Field("Base URL", edited.bailianBaseUrl) { edit { copy(bailianBaseUrl = it) } }
        Field("ASR", edited.bailianAsrModel) { edit { copy(bailianAsrModel = it) } }
        Field("TTS", edited.bailianTtsModel) { edit { copy(bailianTtsModel = it) } }
        Field("Voice", edited.bailianTtsVoice) { edit { copy(bailianTtsVoice = it) } }
        // Read during composition because stringResource cannot be called inside the click lambda.
        val sample = stringResource(R.string.tablet_hello)
        Button(stringResource(R.string.test_voice)) {
            // Built from the unsaved edits so a voice key can be tried before it is saved.
            val tts = ttsClientFor(edited)
            scope.launch {
                voiceStatus = if (tts.isStub) R.string.test_voice_stub_hint else R.string.test_voice_playing
                // Any failure from speak counts as not played. A stub that speaks without error
                // still ends on the stub hint rather than done.
                val played = runCatching { tts.speak(sample) }.isSuccess
                voiceStatus = when {
                    !played -> R.string.test_voice_failed
                    tts.isStub -> R.string.test_voice_stub_hint
                    else -> R.string.test_voice_done
                }
            }
        }
        if (voiceStatus != 0) Note(stringResource(voiceStatus))

        Section(stringResource(R.string.daily_limit_title))
        Note(stringResource(R.string.daily_limit_hint))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Steps of 5 minutes clamped to 1..120: 5 minus gives 1, 1 plus gives 6, and 118 plus
            // gives 120.
            Button(stringResource(R.string.daily_limit_minus)) { edit { copy(dailyLimitMinutes = (dailyLimitMinutes - 5).coerceIn(1, 120)) } }
            Text(stringResource(R.string.daily_limit_minutes, edited.dailyLimitMinutes), color = Ink, fontSize = 20.sp, fontFamily = BodySans)
            Button(stringResource(R.string.daily_limit_plus)) { edit { copy(dailyLimitMinutes = (dailyLimitMinutes + 5).coerceIn(1, 120)) } }
        }
        // Usage comes from the live settings, not the working copy, and is shown in whole minutes
        // rounded down, so 150 s reads as 2.
        Note(stringResource(R.string.used_today, (settings.usedSecondsToday / 60).toInt()))
        Note(stringResource(R.string.remaining_today, (settings.remainingSecondsToday / 60).toInt()))

        Section(stringResource(R.string.child_mode_title))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(if (edited.childModeEnabled) R.string.child_mode_on else R.string.child_mode_off),
                color = Ink, fontFamily = BodySans, modifier = Modifier.weight(1f),
            )
            Switch(checked = edited.childModeEnabled, onCheckedChange = { on -> edit { copy(childModeEnabled = on) } })
        }
        Note(stringResource(R.string.child_mode_body))

        Section(stringResource(R.string.parent_lock_title))
        Note(stringResource(R.string.parent_lock_body))
        // The new PIN is kept apart from the working copy and filtered to at most PIN_LENGTH
        // digits. Typing in it also clears the saved mark.
        Field(stringResource(R.string.new_pin), newPin) { newPin = it.filter(Char::isDigit).take(ParentSettings.PIN_LENGTH); saved = false }
        Note(stringResource(R.string.parent_lock_stays))

        Spacer(Modifier.height(16.dp))
        // A blank new-PIN field keeps the current PIN. The field is emptied after each save, so
        // the next save keeps whatever was just saved.
        Button(stringResource(R.string.save)) {
            // Usage is taken from the live settings, so a save never rewinds today's count.
            onSave(
                edited.copy(
                    parentPin = newPin.ifBlank { settings.parentPin },
                    usedSecondsToday = settings.usedSecondsToday,
                    usageDayEpoch = settings.usageDayEpoch,
                ),
            )
            newPin = ""
            saved = true
        }
        if (saved) Note(stringResource(R.string.saved))

        Section(stringResource(R.string.memory_section_title))
        Note(stringResource(R.string.memory_section_intro))
        // Shows the current number of facts against LongTermMemory.MAX_FACTS.
        Note(stringResource(R.string.memory_count, memoryFacts.size, LongTermMemory.MAX_FACTS))
        if (memoryFacts.isEmpty()) Note(stringResource(R.string.memory_empty))
        // Rows use the current list's indices. Edit copies the fact into the field below. Deleting
        // the fact being edited leaves edit mode but keeps its text in the field.
        memoryFacts.forEachIndexed { index, fact ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(fact, color = Ink, fontFamily = BodySans, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Link(stringResource(R.string.memory_edit)) { editing = index; draftFact = fact }
                Link(stringResource(R.string.memory_delete)) { memory.delete(index); if (editing == index) editing = null }
            }
        }
        // The label shows whether the field adds or edits, and typing clears any earlier memory
        // note.
        Field(stringResource(if (editing == null) R.string.memory_add_label else R.string.memory_edit_label), draftFact) {
            draftFact = it
            memoryNote = 0
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // On success the field is emptied and edit mode ends. On refusal the note reads blank
            // when the draft is blank, and full for any other refused text, including a refused
            // update.
            Button(stringResource(if (editing == null) R.string.memory_add else R.string.memory_save_fact)) {
                val at = editing
                val ok = if (at == null) memory.add(draftFact) else memory.update(at, draftFact)
                memoryNote = when {
                    ok -> 0
                    draftFact.isBlank() -> R.string.memory_blank
                    else -> R.string.memory_full
                }
                if (ok) { draftFact = ""; editing = null }
            }
            // Cancel leaves edit mode and empties the field without calling memory.
            if (editing != null) Button(stringResource(R.string.memory_cancel)) { editing = null; draftFact = "" }
        }
        if (memoryNote != 0) Note(stringResource(memoryNote))
        // Clearing ends edit mode but leaves the field's text, and it shows the cleared note.
        Button(stringResource(R.string.memory_clear_brain)) {
            memory.clearAll()
            editing = null
            memoryNote = R.string.memory_cleared
        }
        Note(stringResource(R.string.memory_footer))

        Section(stringResource(R.string.update_section_title))
        Note(stringResource(R.string.update_current, BuildConfig.VERSION_NAME))
        // checking marks the check in progress, and each result replaces the one shown before.
        Button(stringResource(R.string.update_check)) {
            checking = true
            scope.launch {
                update = checkUpdate()
                checking = false
            }
        }
        if (checking) Note(stringResource(R.string.update_checking))
        // null until the first check finishes, so nothing is shown before then.
        when (val result = update) {
            is CheckResult.UpToDate -> Note(stringResource(R.string.update_latest))
            is CheckResult.Failed -> Note(result.message)
            is CheckResult.UpdateAvailable -> {
                Note(stringResource(R.string.update_available, result.remote.versionName))
                Note(result.remote.notes.ifBlank { stringResource(R.string.update_notes_fallback) })
                Button(stringResource(R.string.update_download)) {
                    // The download link depends on the form factor. runCatching keeps a device
                    // with no app able to open the link from crashing the screen.
                    val url = result.remote.downloadUrl(FormFactor.isTablet)
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                }
            }
            null -> {}
        }
        Spacer(Modifier.height(40.dp))
    }
}

@Composable
private fun Section(title: String) {
    Spacer(Modifier.height(28.dp))
    Text(title, color = Ink, fontSize = 22.sp, fontFamily = KuaiLe, modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(6.dp))
}

@Composable
private fun Note(text: String) {
    Text(text, color = InkSoft, fontSize = 13.sp, fontFamily = BodySans, modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp))
}

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    // The raw text goes straight to onChange; any filtering is done by the caller, as the PIN
    // field does.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label, fontFamily = BodySans) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
    )
}

@Composable
private fun Link(text: String, onClick: () -> Unit) {
    // The padding is applied after the click, so it enlarges the tap target around the text.
    Text(text, color = CoralDeep, fontSize = 14.sp, fontFamily = BodySans, modifier = Modifier.penClick(onClick).padding(8.dp))
}

@Composable
private fun Button(text: String, onClick: () -> Unit) {
    // clip comes before background and the click so that the fill and the ripple share the rounded
    // shape. The inner padding lies inside the tap area.
    Column(
        Modifier.padding(vertical = 4.dp).clip(RoundedCornerShape(22.dp)).background(Coral)
            .penClick(onClick).padding(horizontal = 18.dp, vertical = 10.dp),
    ) { Text(text, color = Card, fontSize = 15.sp, fontFamily = BodySans) }
}
