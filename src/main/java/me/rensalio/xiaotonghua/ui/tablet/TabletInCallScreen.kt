/*
 * Renders the tablet call room from a single CallState. TabletInCallScreen turns the state into
 * one line of text, picks the character's mood, and hands a failed/connecting summary plus the two
 * callbacks to TabletCallInfo, which draws the buttons. No state is kept here; each recomposition
 * recomputes everything from the CallState that is passed in, and button taps are only forwarded
 * to the caller.
 */
package me.rensalio.xiaotonghua.ui.tablet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.call.CallState
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanWithHalo
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.layout.TabletCanvas
import me.rensalio.xiaotonghua.ui.layout.TabletPlaced
import me.rensalio.xiaotonghua.ui.theme.Cream
import me.rensalio.xiaotonghua.ui.theme.BodySans
import me.rensalio.xiaotonghua.ui.theme.Card
import me.rensalio.xiaotonghua.ui.theme.CoralDeep
import me.rensalio.xiaotonghua.ui.theme.Ink
import me.rensalio.xiaotonghua.ui.theme.KuaiLe
import me.rensalio.xiaotonghua.ui.theme.Line

/**
 * As a BoxScope extension, this can only be called where a BoxScope receiver is in scope, such as
 * inside the placed block below.
 */
@Composable
private fun BoxScope.TabletCallInfo(
    failed: CallState.Failed?,
    connecting: Boolean,
    onSwitchToText: () -> Unit,
    onHangup: () -> Unit,
) {
    // The buttons stack from the top and are centred, so when the switch button is hidden the
    // hang-up button moves up into its place.
    Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // Switch-to-text button, shown only while the call is neither failed nor connecting.
        if (failed == null && !connecting) {
            // Clipping comes before the background so the card fill follows the 44dp rounded
            // shape, and the border uses the same radius so the outline matches it.
            val switchModifier = Modifier
                .clip(RoundedCornerShape(44.dp))
                .background(Card)
                .border(2.dp, Line, RoundedCornerShape(44.dp))
                .penClick(onSwitchToText)
            Row(
                modifier = switchModifier.padding(horizontal = 28.dp, vertical = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Keyboard, null, Modifier.size(30.dp), tint = Ink)
                Spacer(Modifier.width(12.dp))
                Text(stringResource(R.string.tablet_switch_text), color = Ink, fontSize = 24.sp, fontFamily = BodySans)
            }
            // This fixed-height Box is the gap between the two buttons; it sits inside the same
            // condition, so no empty gap is left when the switch button is hidden.
            Box(Modifier.height(18.dp))
        }
        // Hang-up button; acts as cancel while connecting.
        val hangupModifier = Modifier
            .clip(RoundedCornerShape(52.dp))
            .background(CoralDeep)
            .penClick(onHangup)
        Row(
            modifier = hangupModifier.padding(horizontal = 40.dp, vertical = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.CallEnd, null, Modifier.size(34.dp), tint = Card)
            Spacer(Modifier.width(14.dp))
            Text(
                stringResource(if (connecting) R.string.connecting_cancel else R.string.tablet_hangup),
                color = Card,
                fontSize = 30.sp,
                fontFamily = KuaiLe,
            )
        }
    }
}

/** The tablet call room: 小安, what is happening, and the call buttons. */
@Composable
fun TabletInCallScreen(state: CallState, mode: Int, onHangup: () -> Unit, onSwitchToText: () -> Unit) {
    // The safe cast gives null for every state other than Failed, and TabletCallInfo reads that
    // null as not failed.
    val failed = state as? CallState.Failed
    // Listening with a blank transcript, such as an empty string or one made only of spaces, falls
    // back to the generic listening prompt. Thinking and Connecting are matched by equality rather
    // than by type, and any other state shows the plain in-call text.
    val line = when (state) {
        is CallState.Failed -> state.message
        is CallState.Speaking -> state.line
        is CallState.Listening -> state.partialTranscript.ifBlank { stringResource(R.string.tablet_listening_line) }
        CallState.Thinking -> stringResource(R.string.incall_thinking)
        CallState.Connecting -> stringResource(R.string.connecting_title)
        else -> stringResource(R.string.tablet_in_call)
    }
    TabletCanvas(background = Cream) {
        TabletPlaced(120, 120) {
            // The Speaking mood is used only for Speaking; every other state, including Failed and
            // Connecting, shows the Listening mood.
            XiaoanWithHalo(
                if (state is CallState.Speaking) XiaoanMood.Speaking else XiaoanMood.Listening,
                diameter = 360.dp,
                portraitDiameter = 260.dp,
            )
        }
        // The fixed 600dp width makes long transcripts or messages wrap within the column instead
        // of running past it.
        TabletPlaced(560, 200) {
            Text(line, color = Ink, fontSize = 40.sp, fontFamily = KuaiLe, modifier = Modifier.width(600.dp))
        }
        // The connecting flag is an equality check, so it is true only for the Connecting state
        // itself.
        TabletPlaced(560, 520) { TabletCallInfo(failed, state == CallState.Connecting, onSwitchToText, onHangup) }
    }
}
