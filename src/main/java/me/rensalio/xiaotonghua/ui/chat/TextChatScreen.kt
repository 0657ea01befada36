/*
 * Shows the text chat for a given TextChatState. A header with a leave link sits above a body that
 * depends on the state: the live conversation, a failure message, or an ended note. The live
 * conversation has a scrolling bubble list, a phase row, an optional status hint, an input row and
 * a bottom row with the speech toggle and a switch to a call. Everything except the unsent draft
 * comes from the state passed in. The draft is local and reaches the caller only through onSend,
 * which is allowed only while the phase is WaitingForChild.
 */
package me.rensalio.xiaotonghua.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.chat.TextChatPhase
import me.rensalio.xiaotonghua.chat.TextChatState
import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanPortrait
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.form.FormFactor
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.ui.tablet.TabletTextChatScreen
import me.rensalio.xiaotonghua.ui.theme.Blush
import me.rensalio.xiaotonghua.ui.theme.BodySans
import me.rensalio.xiaotonghua.ui.theme.Card
import me.rensalio.xiaotonghua.ui.theme.Coral
import me.rensalio.xiaotonghua.ui.theme.CoralDeep
import me.rensalio.xiaotonghua.ui.theme.Ink
import me.rensalio.xiaotonghua.ui.theme.InkSoft
import me.rensalio.xiaotonghua.ui.theme.KuaiLe
import me.rensalio.xiaotonghua.ui.theme.Leaf
import me.rensalio.xiaotonghua.ui.theme.Line

/**
 * 文字对话. [hasVoice] is true when the chat has a TTS client (a voice key is set), which is the
 * only case the speak-replies toggle is offered.
 */
@Composable
fun TextChatScreen(
    state: TextChatState,
    hasVoice: Boolean,
    onSend: (String) -> Unit,
    onTtsEnabled: (Boolean) -> Unit,
    onStopSpeaking: () -> Unit,
    onSwitchToCall: () -> Unit,
    onLeave: () -> Unit,
) {
    // Only the Active state takes the tablet layout; a Failed chat on a tablet still uses the
    // phone layout below. The tablet layout receives only the send and switch callbacks.
    if (FormFactor.isTablet && state is TextChatState.Active) {
        TabletTextChatScreen(state, onSend, onSwitchToCall)
        return
    }
    // The bubble list below scrolls by itself inside a weighted slot, so the outer column is told
    // not to scroll.
    PhoneColumn(scrollable = false) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            XiaoanPortrait(XiaoanMood.Idle, diameter = 44.dp)
            Spacer(Modifier.width(10.dp))
            // The title takes the leftover width through weight, which pushes the leave link to
            // the right end.
            Text(stringResource(R.string.text_chat_title), color = Ink, fontSize = 24.sp, fontFamily = KuaiLe, modifier = Modifier.weight(1f))
            Text(
                stringResource(R.string.text_chat_leave),
                color = InkSoft,
                fontSize = 15.sp,
                fontFamily = BodySans,
                modifier = Modifier.penClick(onLeave).padding(8.dp),
            )
        }
        // MainActivity opens this screen only for Active and Failed, so the else branch is a
        // fallback for any other state.
        when (state) {
            is TextChatState.Active -> ActiveChat(state, hasVoice, onSend, onTtsEnabled, onStopSpeaking, onSwitchToCall)
            // A failed chat shows its message the way the call screen does.
            is TextChatState.Failed -> Text(
                state.message.ifBlank { stringResource(R.string.call_failed) },
                color = Ink, fontSize = 24.sp, fontFamily = KuaiLe, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
            )
            else -> Text(stringResource(R.string.text_chat_ended), color = InkSoft, fontFamily = BodySans)
        }
    }
}

@Composable
private fun ColumnScope.ActiveChat(
    state: TextChatState.Active,
    hasVoice: Boolean,
    onSend: (String) -> Unit,
    onTtsEnabled: (Boolean) -> Unit,
    onStopSpeaking: () -> Unit,
    onSwitchToCall: () -> Unit,
) {
    // Saved across recreation. It survives phase changes and is cleared only by a successful send.
    var draft by rememberSaveable { mutableStateOf("") }
    // weight(1f) gives the list all the height left after the rows below it, and the list scrolls
    // within that height.
    Column(
        Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Shown only while there are no bubbles yet.
        if (state.bubbles.isEmpty()) {
            Text(stringResource(R.string.text_chat_empty_hint), color = InkSoft, fontSize = 15.sp, fontFamily = BodySans)
        }
        state.bubbles.forEach { bubble ->
            val mine = bubble.role == ChatRole.User
            // The child's bubbles sit on the right in Blush and 小安's on the left in Card. The 280
            // dp cap makes long text wrap instead of spanning the screen.
            Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
                Text(
                    bubble.text,
                    color = Ink,
                    fontSize = 17.sp,
                    fontFamily = BodySans,
                    modifier = Modifier
                        .widthIn(max = 280.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(if (mine) Blush else Card)
                        .border(1.dp, Line, RoundedCornerShape(18.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                )
            }
        }
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The row keeps its padding in every phase, but shows nothing while waiting for the child.
        when (state.phase) {
            TextChatPhase.Thinking ->
                Text(stringResource(R.string.text_chat_thinking), color = InkSoft, fontSize = 14.sp, fontFamily = BodySans)
            TextChatPhase.Speaking -> {
                Text(stringResource(R.string.text_chat_speaking), color = InkSoft, fontSize = 14.sp, fontFamily = BodySans)
                Spacer(Modifier.width(12.dp))
                // The stop link is offered only while a reply is being spoken.
                Text(
                    stringResource(R.string.text_chat_stop),
                    color = CoralDeep, fontSize = 14.sp, fontFamily = BodySans,
                    modifier = Modifier.penClick(onStopSpeaking).padding(6.dp),
                )
            }
            TextChatPhase.WaitingForChild -> {}
        }
    }
    // The hint appears only when the state carries non-blank text.
    if (state.statusHint.isNotBlank()) {
        Text(state.statusHint, color = CoralDeep, fontSize = 15.sp, fontFamily = BodySans, modifier = Modifier.padding(bottom = 6.dp))
    }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(Card).border(2.dp, Line, RoundedCornerShape(28.dp))
            .padding(start = 18.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) {
            // The Box stacks the placeholder under the field, so the placeholder shows through
            // only while the draft is empty.
            if (draft.isEmpty()) {
                Text(stringResource(R.string.text_chat_placeholder), color = InkSoft, fontSize = 17.sp, fontFamily = BodySans)
            }
            BasicTextField(
                value = draft,
                onValueChange = { draft = it },
                singleLine = true,
                textStyle = TextStyle(color = Ink, fontSize = 17.sp, fontFamily = BodySans),
                cursorBrush = SolidColor(Coral),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // A tap also does nothing while 小安 is thinking or speaking, and the draft stays in the
        // field. For example, "hi" typed during Thinking is kept and can be sent once the phase
        // returns to WaitingForChild.
        Box(
            Modifier.size(44.dp).clip(CircleShape).background(Coral).penClick {
                // A blank line sends nothing and stays in the field.
                if (draft.isNotBlank() && state.phase == TextChatPhase.WaitingForChild) {
                    // The draft goes out as typed, including any leading or trailing spaces.
                    onSend(draft)
                    draft = ""
                }
            },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Filled.Send, stringResource(R.string.text_chat_send), tint = Card, modifier = Modifier.size(22.dp))
        }
    }
    Spacer(Modifier.height(10.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Without a voice key the toggle is hidden; the weighted spacer then still pushes the call
        // button to the right.
        if (hasVoice) {
            Text(
                stringResource(if (state.ttsEnabled) R.string.text_tts_on else R.string.text_tts_off),
                color = Ink, fontSize = 14.sp, fontFamily = BodySans,
            )
            Spacer(Modifier.width(6.dp))
            Switch(checked = state.ttsEnabled, onCheckedChange = onTtsEnabled)
        }
        Spacer(Modifier.weight(1f))
        Row(
            Modifier.clip(RoundedCornerShape(22.dp)).background(Leaf).penClick(onSwitchToCall)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no description because the text beside it labels the button.
            Icon(Icons.Filled.Call, null, tint = Card, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(stringResource(R.string.switch_to_call), color = Card, fontSize = 15.sp, fontFamily = BodySans)
        }
    }
    Spacer(Modifier.height(16.dp))
}
