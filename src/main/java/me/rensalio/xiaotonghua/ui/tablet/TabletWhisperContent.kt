/*
 * Draws a centred line of soft-coloured text whose only gesture is a long press that calls the
 * supplied callback. The class holds just that callback, and its composable invoke is an extension
 * on BoxScope, so callers invoke it from inside a Box.
 */
package me.rensalio.xiaotonghua.ui.tablet

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.layout.TabletDesignWidth
import me.rensalio.xiaotonghua.ui.theme.BodySans
import me.rensalio.xiaotonghua.ui.theme.InkSoft

// Centred whisper text; a plain tap does nothing, a long press opens the parent screen.
class TabletWhisperContent(
    private val onOpenParent: () -> Unit,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun BoxScope.invoke() {
        // Remembering the source keeps it across recompositions; with indication set to null,
        // presses draw no ripple or highlight.
        val interactionSource = remember { MutableInteractionSource() }
        // Width is pinned to TabletDesignWidth in dp and height wraps the text; the empty onClick
        // fills the required parameter.
        Box(
            modifier =
                Modifier.width(TabletDesignWidth.dp).combinedClickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {},
                    onLongClick = onOpenParent,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // TextAlign.Center centres each wrapped line, while the Box alignment centres the text
            // block as a whole.
            Text(
                text = stringResource(R.string.tablet_whisper),
                fontFamily = BodySans,
                fontSize = 22.sp,
                color = InkSoft,
                textAlign = TextAlign.Center,
            )
        }
    }
}
