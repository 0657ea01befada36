/*
 * Shows the child's message on the tablet chat as a right-aligned column, with a small
 * soft-coloured label above the message in larger ink text. The layout sits in a class whose
 * invoke operator is an extension on BoxScope, so TabletUserBubble must run inside a Box and
 * reaches it through with(...).
 */
package me.rensalio.xiaotonghua.ui.tablet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.chat.TextChatBubble
import me.rensalio.xiaotonghua.ui.theme.BodySans
import me.rensalio.xiaotonghua.ui.theme.Ink
import me.rensalio.xiaotonghua.ui.theme.InkSoft

/**
 * 用户气泡的内容区：标签 + 用户文本，右对齐。
 */
internal class TabletBubbleContent(private val bubble: TextChatBubble) {
    @Composable
    operator fun BoxScope.invoke() {
        // The column is fixed at 780dp wide, and Alignment.End aligns both texts to the right edge
        // of that 780dp column, not to the edge of the surrounding box.
        Column(
            modifier = Modifier.width(780.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            Text(
                text = stringResource(R.string.tablet_you_wrote),
                color = InkSoft,
                fontSize = 20.sp,
                fontFamily = BodySans,
            )
            // Puts an 8dp gap between the label and the message text.
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = bubble.text,
                color = Ink,
                fontSize = 30.sp,
                fontFamily = BodySans,
            )
        }
    }
}

/** The child's latest line on the tablet chat. */
@Composable
fun BoxScope.TabletUserBubble(bubble: TextChatBubble) {
    // with() brings the instance into scope so that its member extension invoke() resolves against
    // the caller's BoxScope receiver.
    with(TabletBubbleContent(bubble)) { invoke() }
}
