/*
 * Renders the phone-sized in-call UI for a voice call and sends tablets to a separate layout.
 * InCallScreen chooses a screen from the CallState. It shows either a connecting screen with
 * pulsing rings and a cancel button, or an active-call screen. On the active screen, the status
 * pill, character mood, reply text and footer buttons all come from that one state value. That
 * screen measures its available height to switch to compact spacing, and long replies scroll
 * inside their own slot instead of pushing the hang-up button away.
 */
package me.rensalio.xiaotonghua.ui.call

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.call.CallState
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanWithHalo
import me.rensalio.xiaotonghua.ui.components.PenCircleButton
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.form.FormFactor
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.ui.tablet.TabletInCallScreen
import me.rensalio.xiaotonghua.ui.theme.BodySans
import me.rensalio.xiaotonghua.ui.theme.Blush
import me.rensalio.xiaotonghua.ui.theme.Card
import me.rensalio.xiaotonghua.ui.theme.Coral
import me.rensalio.xiaotonghua.ui.theme.CoralDeep
import me.rensalio.xiaotonghua.ui.theme.Ink
import me.rensalio.xiaotonghua.ui.theme.InkSoft
import me.rensalio.xiaotonghua.ui.theme.KuaiLe
import me.rensalio.xiaotonghua.ui.theme.Leaf
import me.rensalio.xiaotonghua.ui.theme.LeafDeep
import me.rensalio.xiaotonghua.ui.theme.Line
import me.rensalio.xiaotonghua.ui.theme.ListenPill

/**
 * Callers supply the hang-up and switch-to-text callbacks; mode is only forwarded to the tablet
 * layout and is never read on phones.
 */
@Composable
fun InCallScreen(state: CallState, mode: Int, onHangup: () -> Unit, onSwitchToText: () -> Unit) {
    if (FormFactor.isTablet) {
        // tablets get their own call-room layout
        TabletInCallScreen(state, mode, onHangup, onSwitchToText)
        // Returning here skips the phone branches, so every state, Connecting included, goes to
        // the tablet screen.
        return
    }
    when (state) {
        // Only Connecting gets the dedicated screen; every other state shares the active-call
        // screen, which derives its details from the state itself.
        CallState.Connecting -> PhoneConnectingScreen(onHangup)
        else -> PhoneActiveCallScreen(state, onHangup, onSwitchToText)
    }
}

/**
 * The cancel button is wired to the caller's onHangup, so cancelling a call that has not connected
 * yet uses the same callback as hanging up.
 */
@Composable
private fun PhoneConnectingScreen(onCancel: () -> Unit) {
    PhoneColumn {
        Spacer(Modifier.height(72.dp))
        ConnectingRings()
        Spacer(Modifier.height(48.dp))
        Text(
            stringResource(R.string.connecting_title),
            color = Ink,
            fontSize = 30.sp,
            fontFamily = KuaiLe,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource(R.string.connecting_subtitle),
            color = InkSoft,
            fontSize = 15.sp,
            fontFamily = BodySans,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(48.dp))
        PenCircleButton(size = 88.dp, color = CoralDeep, onClick = onCancel, content = cancelCallIcon)
        Spacer(Modifier.height(12.dp))
        Text(
            stringResource(R.string.connecting_cancel),
            color = InkSoft,
            fontSize = 14.sp,
            fontFamily = BodySans
        )
        Spacer(Modifier.height(56.dp))
    }
}

@Composable
private fun ConnectingRings() {
    val t = rememberInfiniteTransition(label = "ring")
    // Scale runs from 0.92 to 1.08 over 1100 ms and then eases back, because RepeatMode.Reverse
    // plays the tween backwards instead of jumping to the start value.
    val scale by t.animateFloat(0.92f, 1.08f, infiniteRepeatable(tween(1100), RepeatMode.Reverse), label = "pulse")
    Box(Modifier.size(270.dp), contentAlignment = Alignment.Center) {
        // soft rings via borders at increasing size
        Box(
            Modifier
                .size((270 * scale).dp)
                .border(3.dp, Blush, CircleShape)
        )
        // This ring stays fixed at 214dp while only the outer ring pulses, so the gap between them
        // breathes; at scale 0.92 the outer ring is 248.4dp, about 17dp wider on each side.
        Box(
            Modifier
                .size(214.dp)
                .border(3.dp, Color(0xFFFFC9AE), CircleShape)
        )
        // Declared last in the Box, so the character is drawn on top of both rings.
        XiaoanWithHalo(XiaoanMood.Ringing, diameter = 166.dp, portraitDiameter = 134.dp, haloColor = Blush)
    }
}

@Composable
private fun PhoneActiveCallScreen(state: CallState, onHangup: () -> Unit, onSwitchToText: () -> Unit) {
    // Failed shows the idle art; any state other than Speaking or Failed gets the listening art.
    val mood = when (state) {
        is CallState.Speaking -> XiaoanMood.Speaking
        is CallState.Failed -> XiaoanMood.Idle
        else -> XiaoanMood.Listening
    }
    // A blank spoken line counts as no line, so a Speaking state with empty text falls through to
    // the bracketed fallback rather than showing empty brackets.
    val speakingLine = (state as? CallState.Speaking)?.line?.takeIf { it.isNotBlank() }
    val failed = state as? CallState.Failed
    val replyText = when {
        // A failure outranks every other case, and a blank error message falls back to the generic
        // call_failed string.
        failed != null -> failed.message.takeIf { it.isNotBlank() } ?: stringResource(R.string.call_failed)
        // Spoken lines are wrapped in corner brackets, e.g. a line "hello" is shown as 「hello」;
        // partial transcripts below are shown bare.
        speakingLine != null -> "「$speakingLine」"
        // While listening, the child's words so far, as the recogniser hears them.
        state is CallState.Listening && state.partialTranscript.isNotBlank() -> state.partialTranscript
        else -> "「${stringResource(R.string.incall_speaking_fallback)}」"
    }

    // Scrolling is off for the whole column; the weight modifiers below divide the fixed height,
    // and only the reply slot scrolls.
    PhoneColumn(scrollable = false) {
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            // On short viewports, hide the decorative waveform and shrink the vertical gaps
            // so the call-critical content (art, reply, hang-up) stays within reach.
            val compact = maxHeight < 700.dp
            // For example, a 640dp-tall area is compact: 8dp top, 8dp gaps, no waveform. At 760dp
            // it gets 28dp top, 32dp gaps and the waveform.
            val heroTop = if (compact) 8.dp else 28.dp
            val blockGap = if (compact) 8.dp else 32.dp
            // Filling the measured box gives the weighted reply slot whatever height the fixed
            // elements leave over.
            Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(heroTop))
                // listening status pill
                Row(
                    Modifier.clip(RoundedCornerShape(18.dp))
                        .background(ListenPill).padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The green dot never changes; only the label text differs between failed and
                    // non-failed states.
                    Box(Modifier.size(9.dp).clip(CircleShape).background(Leaf))
                    Spacer(Modifier.width(8.dp))
                    // Outside a failure this reads as listening, even while the character is
                    // speaking.
                    Text(
                        text = if (failed != null) stringResource(R.string.call_failed) else stringResource(R.string.incall_listening),
                        color = LeafDeep, fontSize = 13.sp, fontFamily = BodySans
                    )
                }
                Spacer(Modifier.height(blockGap))
                XiaoanWithHalo(mood, diameter = 180.dp, portraitDiameter = 132.dp, haloColor = Blush)

                // the waveform is decorative — drop it on compact viewports to free vertical room
                if (!compact) {
                    Spacer(Modifier.height(blockGap))
                    Waveform()
                }
                // This gap appears in both modes, so the non-compact layout adds two gaps plus the
                // 64dp waveform between the art and the reply.
                Spacer(Modifier.height(blockGap))

                // reply box — takes the remaining height and scrolls internally if the text is long
                CallReplySlot(
                    text = replyText,
                    fontSize = 26.sp,
                    lineHeight = 39.sp,
                    modifier = Modifier.weight(1f).width(300.dp)
                )

                Spacer(Modifier.height(if (compact) 12.dp else 24.dp))
                // hang up
                PenCircleButton(size = 92.dp, color = CoralDeep, onClick = onHangup, content = hangupIcon)
                Spacer(Modifier.height(12.dp))
                // After a failure only the caption changes to the retry text; the button above
                // still calls onHangup.
                Text(
                    stringResource(if (failed != null) R.string.call_failed_retry else R.string.hangup),
                    color = InkSoft, fontSize = 14.sp, fontFamily = BodySans
                )
                // The switch-to-text pill is hidden after a failure, so hang-up is the only action
                // left.
                if (failed == null) {
                    Spacer(Modifier.height(if (compact) 12.dp else 24.dp))
                    // Clipping comes before background and border so both follow the 26dp shape;
                    // penClick sits before padding, so the whole padded pill is the tap target.
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(26.dp))
                            .background(Card)
                            .border(2.dp, Line, RoundedCornerShape(26.dp))
                            .penClick(onClick = onSwitchToText)
                            .padding(horizontal = 22.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // No content description, since the text beside the icon already labels
                        // the action.
                        Icon(Icons.Filled.Keyboard, null, tint = CoralDeep, modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            stringResource(R.string.switch_to_text),
                            color = Ink,
                            fontSize = 15.sp,
                            fontFamily = BodySans
                        )
                    }
                }
                Spacer(Modifier.height(if (compact) 16.dp else 44.dp))
            }
        }
    }
}

/** 小安's reply in the call, shown as centered text in a clipped slot that scrolls internally
 *  when the reply is longer than the space it is given. */
@Composable
private fun CallReplySlot(
    text: String,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    modifier: Modifier = Modifier
) {
    // The outer box clips at its bounds; the inner column is the one that scrolls.
    Box(modifier.clipToBounds(), contentAlignment = Alignment.Center) {
        // verticalScroll lets the column measure the text at full height, while the clipped outer
        // Box shows only the part that fits; short text stays centered by the outer Box.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = text,
                modifier = Modifier.fillMaxWidth(),
                color = Ink,
                fontSize = fontSize,
                fontFamily = KuaiLe,
                textAlign = TextAlign.Center,
                lineHeight = lineHeight
            )
        }
    }
}

@Composable
internal fun Waveform() {
    // Base heights in dp before scaling; the tallest, 62, already exceeds the 64dp row once scaled
    // by more than about 1.03.
    val bars = listOf(16, 30, 44, 58, 40, 62, 34, 48, 24, 36, 18)
    val t = rememberInfiniteTransition(label = "wave")
    // f swings between 0.7 and 1.15 over 700 ms in each direction.
    val f by t.animateFloat(0.7f, 1.15f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "t")
    // fixed 64dp height, wrap-content width; bars alternate phase and are capped at the row height
    Row(
        Modifier.height(64.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        // Odd bars use 2.05 - f, which moves opposite to f between 1.35 and 0.9, so neighbouring
        // bars rise and fall out of step.
        bars.forEachIndexed { i, h ->
            val g = if (i % 2 == 0) f else 2.05f - f
            // Example at f = 0.7: bar 5 (62) gets g = 1.35, about 83.7dp, capped here to 64dp,
            // while bar 0 (16) is 11.2dp tall.
            Box(
                Modifier
                    .width(9.dp)
                    .height((h * g).dp.coerceAtMost(64.dp))
                    .clip(RoundedCornerShape(5.dp))
                    .background(Coral)
            )
        }
    }
}
