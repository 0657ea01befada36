/*
 * Draws the tablet chat input bar: a wide rounded pill holding a single-line text field with a
 * placeholder hint, and a round coral send button. TabletTextInputRow adapts the caller's plain
 * draft string and change callback into a MutableState, then builds a TabletInputContent and runs
 * its drawing inside a Box. Typing flows out through onDraftChange. Sending, from either the
 * keyboard Send action or the button, first calls onSend and then clears the draft through the
 * same callback. Sending only happens while canSend is true, and the field is disabled while the
 * phase is Thinking.
 */
package me.rensalio.xiaotonghua.ui.tablet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.chat.TextChatPhase
import me.rensalio.xiaotonghua.chat.TextChatState
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.theme.BodySans
import me.rensalio.xiaotonghua.ui.theme.Card
import me.rensalio.xiaotonghua.ui.theme.Coral
import me.rensalio.xiaotonghua.ui.theme.Ink
import me.rensalio.xiaotonghua.ui.theme.InkSoft
import me.rensalio.xiaotonghua.ui.theme.Line

/**
 * Bundles what the bar needs for one composition; TabletTextInputRow builds a fresh instance on
 * every recomposition, so these values are never updated in place.
 */
private class TabletInputContent(
    private val canSend: Boolean,
    private val onSend: (String) -> Unit,
    private val state: TextChatState.Active,
    private val draft: MutableState<String>,
) {
    /**
     * Declared as a BoxScope extension inside the class, so a caller needs both an instance and a
     * BoxScope to call it, as TabletTextInputRow does with with() inside a Box.
     */
    @Composable
    operator fun BoxScope.invoke() {
            Row(
                modifier = Modifier
                    .width(1080.dp)
                    .clip(RoundedCornerShape(60.dp))
                    .background(Card)
                    .border(2.dp, Line, RoundedCornerShape(60.dp))
                    .padding(start = 40.dp, top = 24.dp, end = 24.dp, bottom = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Taking weight 1f lets the field fill whatever width is left after the 20dp
                // spacer and the 84dp button. Inside this Box the hint is drawn first and the
                // field on top of it, so the hint shows through only while the draft is empty.
                Box(modifier = Modifier.weight(1f)) {
                    if (draft.value.isEmpty()) {
                        Text(
                            stringResource(R.string.tablet_input_hint),
                            color = InkSoft,
                            fontFamily = BodySans,
                            fontSize = 28.sp,
                        )
                    }
                    // Editing is blocked only in the Thinking phase. A false canSend still allows
                    // typing and only turns the send actions into no-ops.
                    BasicTextField(
                        value = draft.value,
                        onValueChange = { draft.value = it },
                        enabled = state.phase != TextChatPhase.Thinking,
                        singleLine = true,
                        textStyle = TextStyle(
                            color = Ink,
                            fontSize = 28.sp,
                            fontFamily = BodySans,
                        ),
                        cursorBrush = SolidColor(Coral),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = {
                            if (canSend) {
                                // onSend runs before the clear, so the send callback is invoked
                                // while the caller's draft still holds the typed text.
                                onSend(draft.value)
                                draft.value = ""
                            }
                        }),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Spacer(Modifier.width(20.dp))
                Box(
                    modifier = Modifier
                        .size(84.dp)
                        .clip(CircleShape)
                        .background(Coral)
                        .penClick {
                            // Repeats the keyboard action's rule: with canSend false, the button
                            // does nothing and the draft is kept.
                            if (canSend) {
                                onSend(draft.value)
                                draft.value = ""
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Tinted with the card colour so the icon stands out against the coral circle.
                    Icon(
                        Icons.AutoMirrored.Filled.Send,
                        contentDescription = stringResource(R.string.text_chat_send),
                        tint = Card,
                        modifier = Modifier.size(36.dp),
                    )
                }
            }
        
    }
}

/** The tablet input bar; [draft] is owned by the caller and changed through [onDraftChange]. */
@Composable
fun TabletTextInputRow(
    phase: TextChatPhase,
    draft: String,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    canSend: Boolean,
    modifier: Modifier = Modifier,
) {
    // value reads the draft captured in this composition, and assigning it forwards to
    // onDraftChange. A read straight after a write therefore still returns the old text until the
    // caller recomposes with the new draft.
    val holder = object : MutableState<String> {
        override var value: String
            get() = draft
            set(next) = onDraftChange(next)
        override fun component1() = value
        override fun component2(): (String) -> Unit = onDraftChange
    }
    Box(modifier) {
        // The String handed to the inner onSend is dropped, because the outer onSend takes no
        // argument.
        with(TabletInputContent(canSend, { onSend() }, TextChatState.Active(phase = phase), holder)) { invoke() }
    }
}
