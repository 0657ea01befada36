package me.rensalio.xiaotonghua.ui.theme

import androidx.compose.ui.graphics.Color

// XiaoTongHua brand palette.
val Cream = Color(0xFFFFF6EB)
/**
 * Warmer and slightly darker than Cream; Cream, not Bg, is the scheme background.
 */
val Bg = Color(0xFFFBF6EE)
val Card = Color(0xFFFFFFFF)
val Ink = Color(0xFF4A3428)
val InkSoft = Color(0xFF9A8172)
val InkMuted = Color(0xFF8C7F6E)
val Coral = Color(0xFFFF7A59)
val CoralDeep = Color(0xFFE85C3A)
/**
 * Same value as CoralDeep, so the two can diverge only by editing one of them.
 */
val CoralPressed = Color(0xFFE85C3A)
val Blush = Color(0xFFFFE0CF)
/**
 * Same value as Blush.
 */
val Peach = Color(0xFFFFE0CF)
val Sun = Color(0xFFFFC95C)
val Leaf = Color(0xFF58B368)
val LeafDeep = Color(0xFF3F9150)
val Line = Color(0xFFF1E3D2)
/**
 * Night and NightSoft are the dark pair; NightHill is darker still.
 */
val Night = Color(0xFF3A2C33)
val NightSoft = Color(0xFF5B4650)
val Hangup = Color(0xFFE85C3A)

// ---------------------------------------------------------------------------
// Additional palette tokens.
// ---------------------------------------------------------------------------
/** Sage green */
val Sage = Color(0xFF7C9A7E)
val SageSoft = Color(0xFFE9F0E6)
/** Same value as [Leaf] */
val Teal = Color(0xFF58B368)
/** Soft border for cards */
val Border = Color(0xFFE8DCC7)
/**
 * Opaque; only the alpha byte is fully set, unlike the translucent scene tokens.
 */
val LandInk = Color(0xFF413A30)
val Accent = Color(0xFFD9713F)
val AccentDeep = Color(0xFFB85A2E)
val AccentSoft = Color(0xFFF7E4D2)
/** Same value as [Hangup]. */
val Belly = Color(0xFFE85C3A)
val NightCream = Color(0xFFFDF3EA)
val NightMuted = Color(0xFFCBB4AA)

// ---------------------------------------------------------------------------
// Scene tokens: listen pill, hill, sun/moon halos and wave ribbons.
// ---------------------------------------------------------------------------
val ListenPill = Color(0xFFE5F4E7)
/** Translucent [Leaf] */
val HillGreen = Color(0x2658B368)
/** Translucent [Sun] */
val SunHalo = Color(0x33FFC95C)
/** Translucent [Sun] */
val MoonHalo = Color(0x26FFC95C)
/** Wave ribbon palette — translucent layers of [Coral] */
val WaveOuter = Color(0x14FF7A59)
/**
 * Alpha rises 0x14, 0x22, 0x33 from outer to inner, so the inner ribbon draws most solid over the
 * same Coral.
 */
val WaveMid = Color(0x22FF7A59)
val WaveInner = Color(0x33FF7A59)

// ---------------------------------------------------------------------------
// Night palette.
// ---------------------------------------------------------------------------
/** Deep warm dark canvas */
val NightHill = Color(0xFF2E2226)
/** Translucent [Cream] */
val Star = Color(0x99FFF6EB)
/**
 * DoorHeart sits between Night and NightSoft in brightness.
 */
val DoorHeart = Color(0xFF4A3841)
/** Translucent white */
val TimeChip = Color(0xCCFFFFFF)
/** Translucent white */
val NightChip = Color(0x1AFFFFFF)
/**
 * NightGold and HaloInner are opaque, unlike the translucent halos above.
 */
val NightGold = Color(0xFFFFE9C9)
val HaloInner = Color(0xFFFFD2B8)
