/*
 * Shows the two steps of the parents' gate. The door step asks for the hold ring to be held; the
 * PIN step takes a typed code. The door hands off to a tablet layout when FormFactor says so, but
 * the PIN step has one layout only. Neither screen navigates by itself: each reports through
 * callbacks, and the caller moves between steps. The PIN field cleans its own input and checks it
 * as soon as it reaches full length, so there is no submit button.
 */
package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.ui.components.HoldRing
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.form.FormFactor
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.ui.tablet.TabletParentDoorScreen
import me.rensalio.xiaotonghua.ui.theme.BodySans
import me.rensalio.xiaotonghua.ui.theme.Card
import me.rensalio.xiaotonghua.ui.theme.Coral
import me.rensalio.xiaotonghua.ui.theme.CoralDeep
import me.rensalio.xiaotonghua.ui.theme.Ink
import me.rensalio.xiaotonghua.ui.theme.InkSoft
import me.rensalio.xiaotonghua.ui.theme.KuaiLe
import me.rensalio.xiaotonghua.ui.theme.Line

/** The parents' door: holding the ring unlocks it; the note below goes back to the child's side. */
@Composable
fun ParentDoorScreen(onUnlocked: () -> Unit, onCancel: () -> Unit) {
    // The tablet door gets the same two callbacks, so the caller handles both layouts alike.
    if (FormFactor.isTablet) {
        TabletParentDoorScreen(onUnlocked = onUnlocked, onCancel = onCancel)
        return
    }
    PhoneColumn {
        Spacer(Modifier.height(64.dp))
        Text(stringResource(R.string.parent_door_title), color = Ink, fontSize = 30.sp, fontFamily = KuaiLe)
        Spacer(Modifier.height(10.dp))
        Text(stringResource(R.string.parent_door_body), color = InkSoft, fontSize = 15.sp, fontFamily = BodySans, textAlign = TextAlign.Center)
        Spacer(Modifier.height(40.dp))
        // onUnlocked fires only after an unbroken hold of HOLD_RING_MS; a shorter press resets the
        // ring.
        HoldRing(
            size = 200.dp,
            track = Line,
            progress = Coral,
            strokeWidth = 10.dp,
            label = stringResource(R.string.parent_door_hold),
            onUnlocked = onUnlocked,
        )
        Spacer(Modifier.height(40.dp))
        Text(
            stringResource(R.string.parent_door_back),
            color = InkSoft, fontSize = 15.sp, fontFamily = BodySans,
            modifier = Modifier.penClick(onCancel).padding(10.dp),
        )
    }
}

/** Four digits checked by [verify]; anything but digits is ignored as it is typed. */
@Composable
fun ParentPinScreen(verify: (String) -> Boolean, onOpened: () -> Unit, onBack: () -> Unit) {
    // Plain remember: a recreation clears the typed digits and the wrong-PIN note.
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    PhoneColumn {
        Spacer(Modifier.height(64.dp))
        Text(stringResource(R.string.parent_pin_title), color = Ink, fontSize = 30.sp, fontFamily = KuaiLe)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.parent_pin_hint), color = InkSoft, fontSize = 15.sp, fontFamily = BodySans)
        Spacer(Modifier.height(28.dp))
        // Each edit drops non-digits and truncates to PIN_LENGTH. With a PIN_LENGTH of 4, pasting
        // "12a345" becomes "1234" and is verified at once. Any edit hides the wrong note. A wrong
        // PIN empties the field so the next digit starts a fresh attempt. A right PIN leaves the
        // digits in place and calls onOpened.
        BasicTextField(
            value = pin,
            onValueChange = { typed ->
                pin = typed.filter(Char::isDigit).take(ParentSettings.PIN_LENGTH)
                wrong = false
                if (pin.length == ParentSettings.PIN_LENGTH) {
                    if (verify(pin)) onOpened() else { wrong = true; pin = "" }
                }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            visualTransformation = PasswordVisualTransformation(),
            textStyle = TextStyle(color = Ink, fontSize = 32.sp, fontFamily = BodySans, textAlign = TextAlign.Center),
            modifier = Modifier.width(200.dp).clip(RoundedCornerShape(20.dp)).background(Card)
                .border(2.dp, Line, RoundedCornerShape(20.dp)).padding(14.dp),
        )
        Spacer(Modifier.height(14.dp))
        // The note stays until the next edit clears it.
        if (wrong) Text(stringResource(R.string.parent_pin_wrong), color = CoralDeep, fontSize = 15.sp, fontFamily = BodySans)
        Spacer(Modifier.height(28.dp))
        Text(
            stringResource(R.string.back_to_kid),
            color = InkSoft, fontSize = 15.sp, fontFamily = BodySans,
            modifier = Modifier.penClick(onBack).padding(10.dp),
        )
    }
}
