package me.rensalio.xiaotonghua.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R

// ZCOOL KuaiLe (站酷快乐体, Regular 400) for the rounded headings.
// Body/UI text uses the generic sans-serif family.
val KuaiLe = FontFamily(Font(R.font.zcool_kuaile, FontWeight.Normal))

/**
 * Typed as GenericFontFamily, so this resolves to the platform's sans-serif rather than a bundled
 * font.
 */
val BodySans: GenericFontFamily = FontFamily.SansSerif

/**
 * Not used by XiaotonghuaTypography; every style there is KuaiLe or BodySans. Styles not set there
 * keep the Material 3 defaults.
 */
val HeadingSerif: GenericFontFamily = FontFamily.Serif

/**
 * Type system:
 *  - **Heading / display** → ZCOOL KuaiLe, Regular 400 weight.
 *  - **Body / UI / labels** → [BodySans], Regular and Medium.
 * Only [displayLarge] and [headlineMedium] use the rounded display font.
 * Every style is **Regular or Medium**.
 */
val XiaotonghuaTypography = Typography(
    // Display rounded Regular 400.
    displayLarge = TextStyle(
        fontFamily = KuaiLe, fontWeight = FontWeight.Normal, fontSize = 44.sp,
        letterSpacing = 0.sp, lineHeight = 52.sp,
    ),
    // Display rounded Regular 400.
    headlineMedium = TextStyle(
        fontFamily = KuaiLe, fontWeight = FontWeight.Normal, fontSize = 30.sp, lineHeight = 38.sp,
    ),
    // Sans, Regular.
    titleLarge = TextStyle(fontFamily = BodySans, fontWeight = FontWeight.Normal, fontSize = 22.sp, lineHeight = 30.sp),
    // Sans, Regular.
    bodyLarge = TextStyle(fontFamily = BodySans, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontFamily = BodySans, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 22.sp),
    // Sans, Medium.
    labelLarge = TextStyle(fontFamily = BodySans, fontWeight = FontWeight.Medium, fontSize = 16.sp, lineHeight = 22.sp),
)
