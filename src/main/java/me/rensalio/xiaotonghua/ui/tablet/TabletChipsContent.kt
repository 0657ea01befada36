/*
 * Lays out ready-made text lines as a row of rounded tappable chips on the tablet chat screen, and
 * hands a tapped chip's text to a send callback. TabletChipsRow wraps the chips in a Box so the
 * BoxScope extension can be called. It builds the state from the phase alone, which is the only
 * thing the chips read from it.
 */
package me.rensalio.xiaotonghua.ui.tablet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.chat.TextChatPhase
import me.rensalio.xiaotonghua.chat.TextChatState
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.theme.BodySans
import me.rensalio.xiaotonghua.ui.theme.Card
import me.rensalio.xiaotonghua.ui.theme.Ink
import me.rensalio.xiaotonghua.ui.theme.Line

@Composable
internal fun BoxScope.TabletChipsContent(
    chips: List<String>,
    state: TextChatState.Active,
    onSend: (String) -> Unit,
) {
    // Chips are spaced 16dp apart and top-aligned, so chips of different heights line up at their
    // tops.
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One chip per entry, in list order. An empty list gives an empty Row, and duplicate
        // strings give separate chips that send the same text.
        chips.forEach { chip ->
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(32.dp))
                    .background(Card)
                    .border(2.dp, Line, RoundedCornerShape(32.dp))
                    // A chip only sends while the chat is waiting for the child.
                    .penClick {
                        // The phase is checked at tap time, and a tap in any other phase is
                        // dropped with no feedback.
                        if (state.phase == TextChatPhase.WaitingForChild) {
                            onSend(chip)
                        }
                    }
                    .padding(horizontal = 26.dp, vertical = 14.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The label is the exact string passed to onSend.
                Text(text = chip, color = Ink, fontSize = 22.sp, fontFamily = BodySans)
            }
        }
    }
}

/** Ready-made lines the child can send with one tap (only while the chat waits for the child). */
@Composable
fun TabletChipsRow(phase: TextChatPhase, chips: List<String>, onPick: (String) -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier goes on the wrapping Box, not on the Row.
    Box(modifier) { TabletChipsContent(chips, TextChatState.Active(phase = phase), onPick) }
}
