/*
 * Shows 小安's latest reply on the tablet chat as a row: an 88dp portrait, then a column with a
 * label and either the reply text or a placeholder. TabletLastAssistantContent takes a nullable
 * bubble plus the active chat state, and reads the state's phase only when the bubble is missing.
 * TabletAssistantBubble wraps the caller's modifier in a Box and always passes a non-null bubble,
 * so through that wrapper the reply text is always shown. SingingDotsIndicator is separate and
 * draws three fixed coral dots.
 */
package me.rensalio.xiaotonghua.ui.tablet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import me.rensalio.xiaotonghua.ui.theme.Coral
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import me.rensalio.xiaotonghua.chat.TextChatPhase
import me.rensalio.xiaotonghua.chat.TextChatState
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanPortrait
import me.rensalio.xiaotonghua.ui.theme.BodySans
import me.rensalio.xiaotonghua.ui.theme.Ink
import me.rensalio.xiaotonghua.ui.theme.InkSoft
import me.rensalio.xiaotonghua.ui.theme.KuaiLe

/**
 * 助手回复的内容区：小安头像 + 标签 + 回复文本（无回复时按阶段显示思考中或空提示）。
 */
internal class TabletLastAssistantContent(
    private val bubble: TextChatBubble?,
    private val state: TextChatState.Active,
) {
    /**
     * The BoxScope receiver means this can only be called inside a Box, which
     * TabletAssistantBubble provides; the body itself uses no BoxScope members.
     */
    @Composable
    operator fun BoxScope.invoke() {
        // 小安头像 + 文本区的横向排列
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // 小安头像（listening 表情，88dp）
            XiaoanPortrait(mood = XiaoanMood.Listening, diameter = 88.dp)
            // The 20dp gap after the 88dp portrait makes the text column start 108dp from the
            // start of the row.
            Spacer(modifier = Modifier.width(20.dp))
            // 文本区：宽 860dp，顶部留白 26dp
            Column(
                modifier = Modifier
                    .width(860.dp)
                    .padding(top = 26.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The label uses the same 20sp soft style as the child's bubble label.
                Text(
                    text = stringResource(R.string.tablet_xiaoan_says),
                    color = InkSoft,
                    fontSize = 20.sp,
                    fontFamily = BodySans,
                )
                Spacer(modifier = Modifier.height(10.dp))
                // The order of branches matters: a non-null bubble wins even while the phase is
                // Thinking. With no bubble, the Thinking phase shows the thinking string, and any
                // other phase shows the empty hint.
                val text = when {
                    bubble != null -> bubble.text
                    state.phase == TextChatPhase.Thinking -> stringResource(R.string.text_chat_thinking)
                    else -> stringResource(R.string.text_chat_empty_hint)
                }
                // A line height of 51sp is 1.5 times the 34sp font size.
                Text(
                    text = text,
                    color = Ink,
                    fontSize = 34.sp,
                    fontFamily = KuaiLe,
                    lineHeight = 51.sp,
                )
            }
        }
    }
}

/** 小安's latest reply on the tablet chat, filling [modifier]'s box. */
@Composable
fun TabletAssistantBubble(bubble: TextChatBubble, modifier: Modifier = Modifier) {
    // The Box takes the caller's modifier and supplies the BoxScope receiver that invoke() needs.
    Box(modifier) {
        // A default TextChatState.Active() is passed in. Because bubble is non-null here, its
        // phase is never read.
        with(TabletLastAssistantContent(bubble, TextChatState.Active())) { invoke() }
    }
}

/** Three dots shown while 小安 is preparing a reply. */
@Composable
fun SingingDotsIndicator(modifier: Modifier = Modifier) {
    // spacedBy(14.dp) puts 14dp between neighbouring dots, so the row is 3 × 18 + 2 × 14 = 82dp
    // wide.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // Each dot is an 18dp box clipped to a circle and filled with Coral. Nothing in this code
        // animates them.
        repeat(3) { Box(Modifier.size(18.dp).clip(CircleShape).background(Coral)) }
    }
}
