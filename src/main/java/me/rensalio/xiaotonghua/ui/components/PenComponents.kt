/*
 * Holds the app's shared tap modifier, a round button, and a ring that unlocks when held. Each
 * press on the ring starts a linear fill animation in a coroutine scope tied to the composable.
 * Releasing the press cancels the fill and snaps it back to zero, while a fill that reaches the
 * end calls the unlock callback. The canvas reads the Animatable's value while drawing, so the
 * progress arc redraws as the fill moves.
 */
package me.rensalio.xiaotonghua.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import me.rensalio.xiaotonghua.ui.theme.BodySans
import me.rensalio.xiaotonghua.ui.theme.Ink

/** The app's plain tap: a click without any extra behaviour. */
fun Modifier.penClick(onClick: () -> Unit): Modifier = clickable(onClick = onClick)

/** A filled round button of [size] with [content] centred in it. */
@Composable
fun PenCircleButton(size: Dp, color: Color, onClick: () -> Unit, content: @Composable () -> Unit) {
    // clip comes before background and the click so that both the fill and the touch ripple stay
    // inside the circle.
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(color).penClick(onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** How long the ring must be held before it unlocks. */
const val HOLD_RING_MS = 1_500

/**
 * A ring that fills while it is held down and calls [onUnlocked] once full; letting go early
 * empties it again.
 */
@Composable
fun HoldRing(
    size: Dp,
    track: Color,
    progress: Color,
    strokeWidth: Dp,
    label: String,
    onUnlocked: () -> Unit,
    showLabel: Boolean = true,
    content: @Composable () -> Unit = {},
) {
    val fill = remember { Animatable(0f) }
    // pointerInput(Unit) never restarts its block, so the callback is read through updated state
    // to reach the latest onUnlocked.
    val unlock by rememberUpdatedState(onUnlocked)
    val scope = rememberCoroutineScope()
    Box(
        modifier = Modifier
            .size(size)
            .semantics { contentDescription = label }
            .pointerInput(Unit) {
                // The fill runs in its own coroutine so tryAwaitRelease can wait alongside it.
                // Held for 1 500 ms, the ring unlocks while still pressed, and the later release
                // only snaps it back. Released at 900 ms, the fill stops near 0.6, is cancelled
                // before unlock, and resets to 0. A cancelled gesture takes the same path as a
                // release.
                detectTapGestures(onPress = {
                    val filling = scope.launch {
                        fill.animateTo(1f, tween(HOLD_RING_MS, easing = LinearEasing))
                        unlock()
                    }
                    tryAwaitRelease()
                    filling.cancel()
                    scope.launch { fill.snapTo(0f) }
                })
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = strokeWidth.toPx()
            // The arc is inset by half the stroke so the stroke stays inside the bounds. For
            // example, a 200 dp ring with a 10 dp stroke draws a 190 dp arc offset by 5 dp, in
            // pixels.
            val arcSize = Size(this.size.width - stroke, this.size.height - stroke)
            val topLeft = Offset(stroke / 2f, stroke / 2f)
            drawArc(track, 0f, 360f, false, topLeft, arcSize, style = Stroke(stroke))
            // The arc starts at the top (-90°) and sweeps clockwise by the fill, so a fill of 0.5
            // draws 180°.
            drawArc(progress, -90f, 360f * fill.value, false, topLeft, arcSize, style = Stroke(stroke))
        }
        // The content and the label are drawn after the canvas, so they sit centred on top of the
        // ring.
        content()
        if (showLabel) Text(label, color = Ink, fontSize = 18.sp, fontFamily = BodySans)
    }
}
