/*
 * Wraps content in MaterialTheme with a light color scheme built from the palette colors and the
 * app typography.
 */
package me.rensalio.xiaotonghua.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Color roles not set here keep the lightColorScheme defaults.
 */
private val Scheme = lightColorScheme(
    primary = Coral,
    onPrimary = Cream,
    secondary = Teal,
    onSecondary = Cream,
    background = Cream,
    onBackground = Ink,
    surface = Card,
    onSurface = Ink,
    error = Hangup,
)

/**
 * App theme: the light [Scheme] with [XiaotonghuaTypography].
 */
@Composable
fun XiaotonghuaTheme(content: @Composable () -> Unit) {
    // This same light scheme is passed on every call, whatever the system dark-mode setting.
    MaterialTheme(colorScheme = Scheme, typography = XiaotonghuaTypography, content = content)
}
