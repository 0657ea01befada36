/*
 * Draws the idle screen: a haloed portrait, a title and subtitle, a quote card, a large call
 * button, a text-chat chip and a small parent entry. IdleScreen picks a tablet or phone layout
 * from FormFactor.isTablet. The phone path stacks every element top to bottom inside PhoneColumn
 * and uses MemoryCard for the quote. No state is held here. Each tap just invokes one of the three
 * callbacks, so navigation is left entirely to the caller.
 */
package me.rensalio.xiaotonghua.ui.idle

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Keyboard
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
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanPortrait
import me.rensalio.xiaotonghua.ui.character.XiaoanWithHalo
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.form.FormFactor
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.ui.tablet.TabletIdleScreen
import me.rensalio.xiaotonghua.ui.theme.Blush
import me.rensalio.xiaotonghua.ui.theme.BodySans
import me.rensalio.xiaotonghua.ui.theme.Card
import me.rensalio.xiaotonghua.ui.theme.Cream
import me.rensalio.xiaotonghua.ui.theme.HaloInner
import me.rensalio.xiaotonghua.ui.theme.Ink
import me.rensalio.xiaotonghua.ui.theme.InkSoft
import me.rensalio.xiaotonghua.ui.theme.KuaiLe
import me.rensalio.xiaotonghua.ui.theme.Leaf
import me.rensalio.xiaotonghua.ui.theme.Line

/**
 * Forwards the same onCall and onOpenParent to whichever layout is chosen, so the caller's
 * handlers work the same on both form factors.
 */
@Composable
fun IdleScreen(
    onCall: () -> Unit,
    onTextChat: () -> Unit,
    onOpenParent: () -> Unit,
) {
    // TabletIdleScreen is given no onTextChat, so the text-chat entry is reachable only from the
    // phone layout.
    if (FormFactor.isTablet) {
        TabletIdleScreen(onCall = onCall, onOpenParent = onOpenParent)
    } else {
        PhoneIdleScreen(onCall = onCall, onTextChat = onTextChat, onOpenParent = onOpenParent)
    }
}

/** Phone layout. */
@Composable
private fun PhoneIdleScreen(
    onCall: () -> Unit,
    onTextChat: () -> Unit,
    onOpenParent: () -> Unit,
) {
    PhoneColumn {
        // The major blocks are separated by 28.dp spacers throughout, giving the column an even
        // vertical rhythm.
        Spacer(Modifier.height(28.dp))
        // The 230.dp halo is wider than the 140.dp image; innerDiameter at 180.dp falls between
        // them, so the rings step outward around the portrait.
        XiaoanWithHalo(
            mood = XiaoanMood.Idle,
            diameter = 230.dp,
            portraitDiameter = 140.dp,
            haloColor = Blush,
            innerDiameter = 180.dp,
            innerHaloColor = HaloInner)
        Spacer(Modifier.height(28.dp))
        // TextAlign.Center centres each line of a title that wraps onto several lines.
        Text(
            text = stringResource(R.string.idle_title),
            color = Ink,
            fontSize = 44.sp,
            fontFamily = KuaiLe,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.idle_subtitle),
            color = InkSoft,
            fontSize = 16.sp,
            fontFamily = BodySans,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(28.dp))
        MemoryCard()
        Spacer(Modifier.height(28.dp))
        // The corner radius of 44.dp is half the 88.dp height, so the button's ends are full
        // semicircles. clip comes before background, so the Leaf fill takes the rounded shape
        // instead of staying rectangular.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(88.dp)
                .clip(RoundedCornerShape(44.dp))
                .background(Leaf)
                .penClick(onCall),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // contentDescription is null because the Text that follows already labels the button.
            Icon(
                imageVector = Icons.Filled.Call,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = Card,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = stringResource(R.string.call_xiaoan),
                color = Card,
                fontSize = 26.sp,
                fontFamily = KuaiLe,
            )
        }
        // The text-chat chip below has no fillMaxWidth, so it is only as wide as its icon and
        // label. penClick is applied before padding, so the 22 by 12 dp padding is still part of
        // the tap area.
        Spacer(Modifier.height(28.dp))
        // Entry to the text chat.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(26.dp))
                .background(Cream)
                .border(2.dp, Line, RoundedCornerShape(26.dp))
                .penClick(onTextChat)
                .padding(horizontal = 22.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Keyboard,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = InkSoft,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.text_chat_xiaoan),
                color = InkSoft,
                fontSize = 15.sp,
                fontFamily = BodySans,
            )
        }
        // The parent row fills the full width, so a tap anywhere across that width calls
        // onOpenParent, not just a tap on the small icon and label.
        Spacer(Modifier.height(28.dp))
        // Parent entry, right-aligned.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .penClick(onOpenParent)
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = InkSoft,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = stringResource(R.string.parent_entry),
                color = InkSoft,
                fontSize = 12.sp,
                fontFamily = BodySans,
            )
        }
        // Leaves 12.dp below the parent entry as the last item in the column.
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * A display-only card with no parameters and no click handler. Its quote and caption come from
 * string resources, so changing them needs no code change.
 */
@Composable
private fun MemoryCard() {
    // background takes the 24.dp shape directly, so only the fill is rounded. The border uses the
    // same shape, so the outline follows it. padding comes last, so the content sits 18 by 16 dp
    // inside the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Card, RoundedCornerShape(24.dp))
            .border(1.5.dp, Line, RoundedCornerShape(24.dp))
            .padding(horizontal = 18.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Scaled-down portrait for the memory card
        XiaoanPortrait(mood = XiaoanMood.Idle, diameter = 40.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the 40.dp portrait and the
        // 12.dp spacer, so a long quote wraps inside the card instead of overflowing it.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The 22.sp lineHeight spaces the lines of the 16.sp quote when it wraps.
            Text(text = stringResource(R.string.idle_memory_quote),
                color = Ink, fontSize = 16.sp, lineHeight = 22.sp, fontFamily = BodySans)
            Spacer(Modifier.height(4.dp))
            // The caption is smaller than the quote and uses InkSoft, so it reads as secondary to
            // it.
            Text(text = stringResource(R.string.idle_memory_caption),
                color = InkSoft, fontSize = 12.sp, fontFamily = BodySans)
        }
    }
}
