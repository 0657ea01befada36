/*
 * Compose icon lambdas for the call screen's cancel-connection and hang-up buttons. Both draw the
 * filled call-end glyph, tinted with the theme's Card color and labelled with a localized content
 * description.
 */
package me.rensalio.xiaotonghua.ui.call

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.theme.Card

/** 取消连接按钮的图标内容。 */
val cancelCallIcon: @Composable () -> Unit = @Composable {
    // At 32dp this is slightly smaller than the 34dp hang-up icon.
    Icon(
        Icons.Filled.CallEnd,
        stringResource(R.string.connecting_cancel),
        Modifier.size(32.dp),
        tint = Card,
    )
}

/** 挂断按钮的图标内容。 */
val hangupIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Filled.CallEnd,
        stringResource(R.string.hangup),
        Modifier.size(34.dp),
        tint = Card,
    )
}
