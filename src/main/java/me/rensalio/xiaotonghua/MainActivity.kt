/*
 * Builds the whole UI from one activity. The activity sets a theme around a root composable. The
 * root collects the call, text-chat and settings flows from the activity's view model and shows
 * exactly one screen, chosen in a fixed order: the time-up gate first, then any non-idle call,
 * then an active or failed text chat, then the current parent step, and otherwise the idle screen.
 * The child's screens follow the view model's states. The parent's progress through door, PIN and
 * settings is held here, so a running call or chat always hides the parent screens.
 */
package me.rensalio.xiaotonghua

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import me.rensalio.xiaotonghua.call.CallState
import me.rensalio.xiaotonghua.call.CallViewModel
import me.rensalio.xiaotonghua.chat.TextChatState
import me.rensalio.xiaotonghua.ui.call.InCallScreen
import me.rensalio.xiaotonghua.ui.call.TimeUpScreen
import me.rensalio.xiaotonghua.ui.chat.TextChatScreen
import me.rensalio.xiaotonghua.ui.idle.IdleScreen
import me.rensalio.xiaotonghua.ui.parent.MemoryActions
import me.rensalio.xiaotonghua.ui.parent.ParentDoorScreen
import me.rensalio.xiaotonghua.ui.parent.ParentPinScreen
import me.rensalio.xiaotonghua.ui.parent.ParentSettingsScreen
import me.rensalio.xiaotonghua.ui.theme.XiaotonghuaTheme

/** The launcher activity: the child's side (idle, call, text chat, time-up) and the parent door. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // viewModel() inside the root resolves against this activity, so the same view model
        // survives rotation while the activity is recreated.
        setContent { XiaotonghuaTheme { XiaotonghuaRoot() } }
    }
}

/** Where the parent side stands; the child's side follows the view model's states. */
private enum class ParentStep { None, Door, Pin, Settings }

@Composable
private fun XiaotonghuaRoot(vm: CallViewModel = viewModel()) {
    val call by vm.callState.collectAsState()
    val text by vm.textChatState.collectAsState()
    // Collected for the whole life of the screen, so the sessions' limit checks see live settings.
    val settings by vm.settings.collectAsState()
    // rememberSaveable keeps the parent step across recreation. An enum is Serializable, so it can
    // go into the saved bundle without a custom saver.
    var parent by rememberSaveable { mutableStateOf(ParentStep.None) }
    // With a voice key the call records the microphone; a refusal still starts the call, which then
    // ends in its kid-friendly failure text.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { vm.startCall() }
    val context = LocalContext.current
    // The permission is read at tap time, not at composition. Without a voice key the call starts
    // at once and no permission is asked. With a key and the permission already granted it also
    // starts at once. Only a key plus a missing permission goes through the launcher, whose
    // callback starts the call whatever the answer.
    val startCall = {
        val granted = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (settings.hasBailianKey && !granted) askMic.launch(Manifest.permission.RECORD_AUDIO) else vm.startCall()
    }
    when {
        // This branch comes first so a limit hit in either the call or the text chat overrides
        // every other screen, including an open parent step.
        call is CallState.DailyLimitReached || text is TextChatState.DailyLimitReached ->
            TimeUpScreen(onConfirm = vm::dismissGate)
        // Any call state other than Idle keeps the call screen, so a call in progress hides the
        // text chat and the parent screens beneath it in this order.
        call != CallState.Idle -> InCallScreen(call, 0, onHangup = vm::hangup, onSwitchToText = vm::switchCallToText)
        // Only these two text states open the chat screen; any other text state falls through to
        // the parent steps or the idle screen.
        text is TextChatState.Active || text is TextChatState.Failed -> TextChatScreen(
            state = text,
            hasVoice = settings.hasBailianKey,
            onSend = vm::sendText,
            onTtsEnabled = vm::setTextTtsEnabled,
            onStopSpeaking = vm::stopTextSpeaking,
            onSwitchToCall = vm::switchTextToCall,
            onLeave = vm::endTextChat,
        )
        // Each parent step installs its own BackHandler, active only while that branch is
        // composed, so system back returns to the child's side instead of closing the activity.
        parent == ParentStep.Door -> {
            BackHandler { parent = ParentStep.None }
            ParentDoorScreen(onUnlocked = { parent = ParentStep.Pin }, onCancel = { parent = ParentStep.None })
        }
        parent == ParentStep.Pin -> {
            BackHandler { parent = ParentStep.None }
            // The attempt is checked against the PIN in the live settings collected above, so a
            // PIN saved in the settings screen applies the next time the door is passed.
            val repo = (context.applicationContext as XiaotonghuaApp).container.settingsRepository
            ParentPinScreen(
                verify = { attempt -> repo.verifyPin(settings.parentPin, attempt) },
                onOpened = { parent = ParentStep.Settings },
                onBack = { parent = ParentStep.None },
            )
        }
        parent == ParentStep.Settings -> {
            BackHandler { parent = ParentStep.None }
            // The memory flow is collected only while the settings screen is composed.
            val facts by vm.memoryFacts.collectAsState()
            ParentSettingsScreen(
                settings = settings,
                memoryFacts = facts,
                memory = MemoryActions(vm::addMemoryFact, vm::updateMemoryFact, vm::deleteMemoryFact, vm::clearKidBrain),
                onSave = vm::saveSettings,
                ttsClientFor = vm::ttsClientFor,
                onBack = { parent = ParentStep.None },
            )
        }
        else -> IdleScreen(
            onCall = startCall,
            onTextChat = vm::startTextChat,
            onOpenParent = { parent = ParentStep.Door },
        )
    }
}
