/*
 * Lays out two fixed tablet screens on a TabletCanvas, placing each element with TabletPlaced at
 * an integer x, y pair. The idle screen shows the character, a title, a call pill and the whisper
 * strip. The time-up screen uses the night palette and has a single confirm pill. Both pills are
 * Text with a modifier chain of clip, background, penClick and padding. penClick comes before
 * padding, so it wraps the whole padded pill.
 */
package me.rensalio.xiaotonghua.ui.tablet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanWithHalo
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.layout.TabletCanvas
import me.rensalio.xiaotonghua.ui.layout.TabletPlaced
import me.rensalio.xiaotonghua.ui.theme.Card
import me.rensalio.xiaotonghua.ui.theme.Cream
import me.rensalio.xiaotonghua.ui.theme.Ink
import me.rensalio.xiaotonghua.ui.theme.KuaiLe
import me.rensalio.xiaotonghua.ui.theme.Leaf
import me.rensalio.xiaotonghua.ui.theme.Night
import me.rensalio.xiaotonghua.ui.theme.NightCream
import me.rensalio.xiaotonghua.ui.theme.Sun

/** Tablet home: 小安, the call button, and the parents' whisper (long press) at the bottom. */
@Composable
fun TabletIdleScreen(onCall: () -> Unit, onOpenParent: () -> Unit) {
    TabletCanvas(background = Cream) {
        // The character sits at the left. The title and the call pill below share x 620, so their
        // left edges line up in one column to its right.
        TabletPlaced(120, 140) { XiaoanWithHalo(XiaoanMood.Idle, diameter = 400.dp, portraitDiameter = 280.dp) }
        TabletPlaced(620, 200) {
            Text(stringResource(R.string.tablet_idle_title), color = Ink, fontSize = 52.sp, fontFamily = KuaiLe)
        }
        TabletPlaced(620, 380) {
            // clip comes before background, so the Leaf fill follows the 56 dp rounded shape
            // instead of a plain rectangle.
            Text(
                stringResource(R.string.tablet_call),
                color = Card,
                fontSize = 40.sp,
                fontFamily = KuaiLe,
                modifier = Modifier.clip(RoundedCornerShape(56.dp)).background(Leaf).penClick(onCall)
                    .padding(horizontal = 64.dp, vertical = 28.dp),
            )
        }
        // Placed at x 0, so the strip starts at the left edge. with(...) { invoke() } calls invoke
        // with the TabletWhisperContent value as receiver.
        TabletPlaced(0, 720) { with(TabletWhisperContent(onOpenParent)) { invoke() } }
    }
}

/** Tablet time-up screen; its button calls [onConfirm]. */
@Composable
fun TabletTimeUpScreen(onConfirm: () -> Unit) {
    // Same layout as the idle screen, with a night background, NightCream title and the Bye mood,
    // and no whisper strip, so the parents' entry is not on this screen.
    TabletCanvas(background = Night) {
        TabletPlaced(120, 180) { XiaoanWithHalo(XiaoanMood.Bye, diameter = 360.dp, portraitDiameter = 260.dp) }
        TabletPlaced(580, 220) {
            Text(stringResource(R.string.tablet_timeup_title), color = NightCream, fontSize = 52.sp, fontFamily = KuaiLe)
        }
        TabletPlaced(580, 420) {
            // Same pill pattern as the call button, but with a Sun fill, Ink text and slightly
            // smaller radius and padding.
            Text(
                stringResource(R.string.tablet_timeup_ok),
                color = Ink,
                fontSize = 36.sp,
                fontFamily = KuaiLe,
                modifier = Modifier.clip(RoundedCornerShape(48.dp)).background(Sun).penClick(onConfirm)
                    .padding(horizontal = 56.dp, vertical = 24.dp),
            )
        }
    }
}
