/*
 * Renders the tablet text-chat screen for an active chat: a top bar with the character portrait
 * and a coral button that calls onSwitchToCall, then, at the coordinates passed to TabletPlaced,
 * the newest user bubble, the newest assistant reply or a thinking indicator, a row of suggestion
 * chips and a text input row. The typed draft lives only in local Compose state. Sending passes
 * the draft to onSend and then clears it. Chips call onSend with their own label and leave the
 * draft alone. Which reply content appears, and whether sending is allowed, depends on state.phase
 * at each recomposition.
 */
package me.rensalio.xiaotonghua.ui.tablet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.chat.TextChatPhase
import me.rensalio.xiaotonghua.chat.TextChatState
import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanPortrait
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.layout.TabletCanvas
import me.rensalio.xiaotonghua.ui.layout.TabletPlaced
import me.rensalio.xiaotonghua.ui.theme.BodySans
import me.rensalio.xiaotonghua.ui.theme.Card
import me.rensalio.xiaotonghua.ui.theme.Coral
import me.rensalio.xiaotonghua.ui.theme.Cream
import me.rensalio.xiaotonghua.ui.theme.Ink
import me.rensalio.xiaotonghua.ui.theme.InkSoft
import me.rensalio.xiaotonghua.ui.theme.KuaiLe
import me.rensalio.xiaotonghua.ui.theme.Line

/**
 * 文字问答 (tablet): shows only the latest exchange.
 */
@Composable
fun TabletTextChatScreen(
    state: TextChatState.Active,
    onSend: (String) -> Unit,
    onSwitchToCall: () -> Unit,
) {
    // remember keeps the draft across recompositions, but it is lost when the screen leaves
    // composition. It is cleared only by the send callback below, not by changes to state.
    var draft by remember { mutableStateOf("") }
    // Both conditions must hold. For example, a draft of "  " while the phase is WaitingForChild
    // gives false, and any text typed while the phase is Thinking also gives false.
    val canSend = state.phase == TextChatPhase.WaitingForChild && draft.isNotBlank()
    // findLast scans from the end, so only the newest user bubble is chosen. It is null when the
    // user has sent nothing yet, and then no user bubble is drawn.
    val lastUserBubble = state.bubbles.findLast { it.role == ChatRole.User }
    // This is the newest assistant bubble, or null before any reply. Older exchanges in
    // state.bubbles are never rendered on this screen.
    val lastLlmBubble = state.bubbles.findLast { it.role == ChatRole.Assistant }
    // The labels are resolved from resources on each composition. The resolved text is exactly
    // what onSend receives when a chip is picked.
    val chips =
        listOf(
            stringResource(R.string.tablet_chip_dino),
            stringResource(R.string.tablet_chip_song),
            stringResource(R.string.tablet_chip_sleep),
        )

    TabletCanvas(background = Cream) {
        // top bar
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(Card)
                    .border(0.dp, Line, RoundedCornerShape(0.dp))
                    .padding(horizontal = 40.dp, vertical = 20.dp),
        ) {
            // SpaceBetween pushes the portrait and title group to the left edge and the
            // switch-to-voice button to the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    XiaoanPortrait(XiaoanMood.Idle, diameter = 56.dp)
                    Spacer(Modifier.width(16.dp))
                    Column {
                        Text(
                            stringResource(R.string.tablet_still_call),
                            color = Ink,
                            fontSize = 26.sp,
                            fontFamily = KuaiLe,
                        )
                        Text(
                            stringResource(R.string.tablet_still_call_hint),
                            color = InkSoft,
                            fontSize = 18.sp,
                            fontFamily = BodySans,
                        )
                    }
                }
                // Clip comes before background so the coral fill takes the rounded shape. penClick
                // comes before padding, so the padded area is part of the tap target.
                Row(
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(44.dp))
                            .background(Coral)
                            .penClick(onSwitchToCall)
                            .padding(horizontal = 30.dp, vertical = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The description is null because the Text beside the icon already labels the
                    // button.
                    Icon(
                        Icons.Filled.Mic,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = Card,
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        stringResource(R.string.tablet_back_voice),
                        color = Card,
                        fontSize = 26.sp,
                        fontFamily = KuaiLe,
                    )
                }
            }
        }

        // last user question (right)
        lastUserBubble?.let { u ->
            TabletPlaced(380, 170) { TabletUserBubble(u) }
        }
        // latest assistant reply
        TabletPlaced(120, 300) {
            // The Thinking check comes first, so the previous reply is hidden behind the dots
            // while a new one loads. With no assistant bubble yet and no reply loading, the slot
            // stays empty.
            when {
                state.phase == TextChatPhase.Thinking ->
                    SingingDotsIndicator(Modifier.matchParentSize())
                lastLlmBubble != null ->
                    TabletAssistantBubble(lastLlmBubble, Modifier.matchParentSize())
                else -> {}
            }
        }
        // 追问 chips row
        TabletPlaced(120, 560) {
            // onSend is passed straight through, so a picked chip sends its label without going
            // through canSend or the draft. The phase is handed to the row itself.
            TabletChipsRow(
                phase = state.phase,
                chips = chips,
                onPick = onSend,
                modifier = Modifier.matchParentSize(),
            )
        }
        // input row
        TabletPlaced(100, 650) {
            // The send closure reads the draft before clearing it. Reversing the two steps would
            // send an empty string. The closure does not check canSend itself. That value is only
            // passed to the row.
            TabletTextInputRow(
                phase = state.phase,
                draft = draft,
                onDraftChange = { draft = it },
                onSend = {
                    onSend(draft)
                    draft = ""
                },
                canSend = canSend,
                modifier = Modifier.matchParentSize(),
            )
        }
    }
}
