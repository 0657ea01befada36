/*
 * Shows the screen that appears when time runs out, branching on FormFactor.isTablet between a
 * tablet variant and a phone column in the night palette. On phones it stacks, top to bottom, a
 * header of a waving hand and sun-coloured dots, the character portrait in its Bye mood, a title
 * and body from string resources, and one pill-shaped button. Every path out of the screen goes
 * through onConfirm, passed unchanged to the tablet variant or wired to the phone button.
 */
package me.rensalio.xiaotonghua.ui.call

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WavingHand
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
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanWithHalo
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.form.FormFactor
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.ui.tablet.TabletTimeUpScreen
import me.rensalio.xiaotonghua.ui.theme.BodySans
import me.rensalio.xiaotonghua.ui.theme.Ink
import me.rensalio.xiaotonghua.ui.theme.KuaiLe
import me.rensalio.xiaotonghua.ui.theme.Night
import me.rensalio.xiaotonghua.ui.theme.NightCream
import me.rensalio.xiaotonghua.ui.theme.NightMuted
import me.rensalio.xiaotonghua.ui.theme.NightSoft
import me.rensalio.xiaotonghua.ui.theme.Sun

/**
 * Time's up screen in the night palette; the confirm button calls [onConfirm].
 */
@Composable
fun TimeUpScreen(onConfirm: () -> Unit) {
    // Registered disabled, so system back keeps its default behaviour.
    BackHandler(enabled = false) { onConfirm() }
    // The BackHandler above is registered before this branch, so it applies to both layouts; the
    // return stops the phone column from also composing.
    if (FormFactor.isTablet) {
        TabletTimeUpScreen(onConfirm = onConfirm)
        return
    }
    // Not scrollable, so everything must fit the screen height: the spacers, header and button
    // alone take 56+120+34+34+14+34+72+52 = 416dp, before the portrait and text.
    PhoneColumn(backgroundColor = Night, scrollable = false) {
        Spacer(Modifier.height(56.dp))

        // TopStart alignment makes each dot's offset count from the top-left corner inside the
        // 28dp padding.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .padding(horizontal = 28.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // align(TopEnd) overrides the box's TopStart for this icon only; the offset pulls it
            // 8dp in from the right edge and 6dp down.
            Icon(
                Icons.Filled.WavingHand,
                contentDescription = null,
                tint = Sun,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-8).dp, y = 6.dp)
                    .size(44.dp),
            )
            // Each Triple is (x, y, size) in dp, e.g. (228, 72, 5) is a 5dp dot 228dp right and
            // 72dp down; the lowest dot ends at 96+4 = 100dp, inside the 120dp height.
            listOf(
                Triple(30, 18, 7),
                Triple(84, 64, 5),
                Triple(150, 26, 6),
                Triple(228, 72, 5),
                Triple(258, 20, 4),
                Triple(110, 96, 4),
                Triple(190, 44, 4),
                Triple(52, 88, 4),
            ).forEach { (x, y, s) ->
                Box(
                    modifier = Modifier
                        .offset(x = x.dp, y = y.dp)
                        .size(s.dp)
                        .clip(CircleShape)
                        .background(Sun),
                )
            }
        }

        Spacer(Modifier.height(34.dp))

        // A 132dp portrait in a 180dp halo leaves a (180-132)/2 = 24dp ring on each side.
        XiaoanWithHalo(
            mood = XiaoanMood.Bye,
            diameter = 180.dp,
            portraitDiameter = 132.dp,
            haloColor = NightSoft,
        )

        Spacer(Modifier.height(34.dp))

        // The 28dp horizontal padding matches the header and the button, so all edges line up.
        Text(
            stringResource(R.string.timeup_title),
            color = NightCream,
            fontSize = 30.sp,
            fontFamily = KuaiLe,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 28.dp),
        )

        Spacer(Modifier.height(14.dp))

        Text(
            stringResource(R.string.timeup_body),
            color = NightMuted,
            fontSize = 15.sp,
            fontFamily = BodySans,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 28.dp),
            lineHeight = 26.sp,
        )

        Spacer(Modifier.height(34.dp))

        // Padding comes before fillMaxWidth, clip, background and penClick, so the fill, the 36dp
        // corners (half of 72dp, giving round ends) and the click all cover only the inset area.
        Row(
            modifier = Modifier
                .padding(horizontal = 28.dp)
                .fillMaxWidth()
                .height(72.dp)
                .clip(RoundedCornerShape(36.dp))
                .background(Sun)
                .penClick(onClick = onConfirm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // Ink on the Sun fill keeps the icon and label readable; the 10dp spacer separates
            // them.
            Icon(
                Icons.Filled.WavingHand,
                contentDescription = null,
                tint = Ink,
                modifier = Modifier.size(24.dp),
            )
            Spacer(Modifier.width(10.dp))
            Text(
                stringResource(R.string.timeup_ok),
                color = Ink,
                fontSize = 22.sp,
                fontFamily = KuaiLe,
            )
        }

        Spacer(Modifier.height(52.dp))
    }
}
