/*
 * Lays out a top-aligned, centred column on a cream scrolling surface: lock icon, title, body
 * text, a hold ring inside a circular card, the hold instruction and a preview note. The screen
 * keeps no state of its own. It forwards onUnlocked to the ring and onCancel to the note's
 * penClick modifier, so the caller decides what unlocking or cancelling does.
 */
package me.rensalio.xiaotonghua.ui.tablet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.components.HoldRing
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.layout.TabletScrollColumn
import me.rensalio.xiaotonghua.ui.theme.BodySans
import me.rensalio.xiaotonghua.ui.theme.Card
import me.rensalio.xiaotonghua.ui.theme.Coral
import me.rensalio.xiaotonghua.ui.theme.CoralDeep
import me.rensalio.xiaotonghua.ui.theme.Cream
import me.rensalio.xiaotonghua.ui.theme.Ink
import me.rensalio.xiaotonghua.ui.theme.InkSoft
import me.rensalio.xiaotonghua.ui.theme.KuaiLe
import me.rensalio.xiaotonghua.ui.theme.Line

/**
 * The parent door on the tablet screen: holding the ring unlocks, tapping the
 * note underneath cancels.
 */
@Composable
fun TabletParentDoorScreen(
    onUnlocked: () -> Unit,
    onCancel: () -> Unit,
) {
    // The backdrop slot gets an empty lambda, so only the Cream background sits behind the
    // content.
    TabletScrollColumn(
        background = Cream,
        backdrop = {},
    ) {
        // The arrangement is Top rather than centred, so the 120 dp top padding alone sets how far
        // the group sits below the top edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 56.dp, top = 120.dp, end = 56.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // contentDescription is null, so accessibility services get no description for the
            // lock. The title text below carries the meaning.
            Icon(
                Icons.Filled.Lock,
                contentDescription = null,
                tint = CoralDeep,
                modifier = Modifier.size(52.dp),
            )
            Spacer(Modifier.height(22.dp))
            Text(
                stringResource(R.string.tablet_door_title),
                color = Ink,
                fontSize = 58.sp,
                fontFamily = KuaiLe,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.tablet_door_body),
                color = InkSoft,
                fontSize = 26.sp,
                fontFamily = BodySans,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(28.dp))

            // The Box is 260 dp, the same size passed to HoldRing, so the clipped Card circle
            // matches the ring. Changing one size without the other lets the circle and ring drift
            // apart.
            Box(
                modifier = Modifier
                    .size(260.dp)
                    .clip(CircleShape)
                    .background(Card),
                contentAlignment = Alignment.Center,
            ) {
                // The ring is passed the tablet_door_hold label with showLabel set to false. The
                // trailing lambda leaves its content slot empty.
                HoldRing(
                    size = 260.dp,
                    track = Line,
                    progress = Coral,
                    strokeWidth = 10.dp,
                    label = stringResource(R.string.tablet_door_hold),
                    onUnlocked = onUnlocked,
                    showLabel = false,
                ) {}
            }
            Spacer(Modifier.height(20.dp))
            // This line reuses the ring's label resource, so editing tablet_door_hold changes both
            // the ring's label and this visible instruction.
            Text(
                stringResource(R.string.tablet_door_hold),
                color = Ink,
                fontSize = 24.sp,
                fontFamily = BodySans,
            )
            // The 48 dp gap is the largest in the column and sets the cancel note apart from the
            // unlock controls above it.
            Spacer(Modifier.height(48.dp))

            // Tapping the preview note leaves the door.
            Text(
                stringResource(R.string.tablet_door_preview),
                color = InkSoft,
                fontSize = 20.sp,
                fontFamily = BodySans,
                textAlign = TextAlign.Center,
                modifier = Modifier.penClick(onCancel),
            )
        }
    }
}
