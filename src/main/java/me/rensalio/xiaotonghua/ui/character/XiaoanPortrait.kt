/*
 * Draws the 小安 character as a centred portrait whose motion and backing circle depend on the mood,
 * plus a wrapper that stacks it over solid halo circles. One infinite transition drives three
 * looping values. The bob offset moves the image. The ring and listen scales, together with a
 * mood-chosen colour, drive a circle drawn behind the image. XiaoanWithHalo layers its circles and
 * the portrait in one centred Box, so later children draw on top.
 */
package me.rensalio.xiaotonghua.ui.character

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.theme.HaloInner
import me.rensalio.xiaotonghua.ui.theme.Peach
import me.rensalio.xiaotonghua.ui.theme.Sage

/**
 * The 小安 portrait. Idle bobs gently (no bob when saying bye); speaking bobs faster and
 * enlarges slightly. Ringing, listening and speaking draw a tinted circle behind the portrait:
 * ringing expands a fading sage ring, listening breathes a faint sage one, speaking shows peach.
 */
@Composable
fun XiaoanPortrait(mood: XiaoanMood, diameter: Dp, modifier: Modifier = Modifier) {
    // All three animations share this transition and keep running whatever the mood; the mood only
    // decides which values are read.
    val infinite = rememberInfiniteTransition(label = "xiaoan")
    // The bob is in pixels, because it feeds translationY. For Bye both ends are 0, so the image
    // stays still.
    val bob by infinite.animateFloat(
        initialValue = 0f,
        targetValue = if (mood == XiaoanMood.Bye) 0f else 6f,
        animationSpec = infiniteRepeatable(
            tween(if (mood == XiaoanMood.Speaking) 700 else 1600),
            RepeatMode.Reverse,
        ),
        label = "bob",
    )
    // Linear with Restart, so the ring grows from 0.86 to 1.18 and then jumps back, like a
    // repeated pulse.
    val ring by infinite.animateFloat(
        initialValue = 0.86f,
        targetValue = 1.18f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
        label = "ring",
    )
    val listen by infinite.animateFloat(
        initialValue = 0.94f,
        targetValue = 1.06f,
        animationSpec = infiniteRepeatable(tween(1000), RepeatMode.Reverse),
        label = "listen",
    )

    val ringColor = when (mood) {
        // The alpha falls as the ring grows and is clamped. At 0.86, 0.32 is clamped to 0.28; at
        // 1.0 it is 0.18; at 1.18, 0 is clamped to 0.08. The ring therefore never fully
        // disappears.
        XiaoanMood.Ringing -> Sage.copy(alpha = (1.18f - ring).coerceIn(0.08f, 0.28f))
        XiaoanMood.Listening -> Sage.copy(alpha = 0.18f)
        XiaoanMood.Speaking -> Peach.copy(alpha = 0.55f)
        else -> Color.Transparent
    }

    Box(modifier = modifier.size(diameter), contentAlignment = Alignment.Center) {
        // Only these three moods get a non-transparent colour, so other moods skip the backing
        // circle entirely.
        if (mood == XiaoanMood.Ringing || mood == XiaoanMood.Listening || mood == XiaoanMood.Speaking) {
            Box(
                modifier = Modifier
                    .size(diameter)
                    .graphicsLayer {
                        // Speaking uses a fixed 1.04 instead of an animated scale.
                        val s = when (mood) {
                            XiaoanMood.Ringing -> ring
                            XiaoanMood.Listening -> listen
                            else -> 1.04f
                        }
                        scaleX = s; scaleY = s
                    }
                    .drawBehind {
                        // The radius fills the diameter-sized box, so the scale above decides how
                        // far the circle reaches past the portrait's edge.
                        drawCircle(ringColor, radius = diameter.toPx() / 2f)
                    },
            )
        }
        Image(
            painter = painterResource(R.drawable.xiaoan),
            contentDescription = stringResource(R.string.xiaoan_cd),
            modifier = Modifier
                .size(diameter)
                .graphicsLayer {
                    // A negative value lifts the image, so the bob moves upward from its resting
                    // position.
                    translationY = -bob
                    val pulse = if (mood == XiaoanMood.Speaking) 1.03f else 1.0f
                    scaleX = pulse; scaleY = pulse
                },
            contentScale = ContentScale.Fit,
        )
    }
}

/** Convenience: portrait inside a filled halo circle, with an optional smaller inner halo. */
@Composable
fun XiaoanWithHalo(
    mood: XiaoanMood,
    diameter: Dp,
    portraitDiameter: Dp,
    modifier: Modifier = Modifier,
    haloColor: Color = Peach,
    innerDiameter: Dp? = null,
    innerHaloColor: Color = HaloInner,
) {
    Box(modifier = modifier.size(diameter), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(diameter)
                .drawBehind { drawCircle(haloColor, radius = size.minDimension / 2f) },
        )
        // With no innerDiameter, only the outer halo is drawn under the portrait.
        if (innerDiameter != null) {
            Box(
                modifier = Modifier
                    .size(innerDiameter)
                    .drawBehind { drawCircle(innerHaloColor, radius = size.minDimension / 2f) },
            )
        }
        // Drawn last, so the portrait sits on top of both halos at its own, usually smaller, size.
        XiaoanPortrait(mood, portraitDiameter)
    }
}
