package me.rensalio.xiaotonghua.ui.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import me.rensalio.xiaotonghua.ui.theme.Cream

/** Design-reference width for the phone canvas, in dp. */
const val PhoneDesignWidth = 390

/**
 * Full-screen cream background + centered 390dp column. On a phone (~390dp wide),
 * this captures the whole screen. When the app runs on tablet / desktop / landscape,
 * the 390dp column is centered horizontally with cream filling the rest.
 *
 * @param scrollable Set false for screens that own their vertical layout.
 */
@Composable
fun PhoneColumn(
    modifier: Modifier = Modifier,
    backgroundColor: Color = Cream,
    padded: Boolean = true,
    scrollable: Boolean = true,
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer box fills the screen with the background, so space beyond the column is never left
    // blank.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn caps the column at 390dp before fillMaxWidth, so on a 600dp screen the column is
        // 390dp and centered by TopCenter, while on a 360dp phone it takes all 360dp.
        Column(
            modifier = Modifier
                .widthIn(max = PhoneDesignWidth.dp)
                .fillMaxWidth()
                .fillMaxHeight()
                .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .then(if (padded) Modifier.padding(start = 24.dp, end = 24.dp, bottom = 20.dp) else Modifier),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = horizontalAlignment,
            content = content,
        )
    }
}
