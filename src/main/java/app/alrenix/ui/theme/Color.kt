/*
 * Holds the app's fixed colour palette as top-level Compose Color constants: brand violet and
 * orchid, accents each paired with a Deep variant, a graphite ramp for the dark theme and a paper
 * ramp for the light theme. Each value is a 0xAARRGGBB literal whose leading FF makes it fully
 * opaque.
 */
package app.alrenix.ui.theme

import androidx.compose.ui.graphics.Color

// Палитра: графит + фирменный фиолет + акценты.

// — фиолет (фирма) —
val Violet        = Color(0xFF9A8AFB)
val VioletBright  = Color(0xFFC9BEFF)
val VioletDeep    = Color(0xFF6E56F0)
val VioletCtrDark = Color(0xFF2A2547)   // контейнер фиолета на тёмном фоне
val VioletCtrLight= Color(0xFFEAE6FF)   // контейнер фиолета на светлом фоне

// — орхидея —
val Orchid        = Color(0xFFF0ABFC)
val OrchidDeep    = Color(0xFFB4479F)

// — акценты —
val Cyan          = Color(0xFF7DD3FC)
/**
 * CyanDeep pairs with Cyan, and Mint, Amber and Rose follow the same base-then-Deep pairing.
 */
val CyanDeep      = Color(0xFF0B6A93)
val Mint          = Color(0xFF5EE0A0)
val MintDeep      = Color(0xFF0F8A57)

val Amber         = Color(0xFFF5C35B)
val AmberDeep     = Color(0xFFA86A06)
val Rose          = Color(0xFFFF7A8A)
val RoseDeep      = Color(0xFFC92A44)

// — графит (тёмная тема) —
val Graphite0     = Color(0xFF0B0B0F)
val Graphite1     = Color(0xFF111116)
val Graphite2     = Color(0xFF16161D)
val Graphite3     = Color(0xFF1C1C25)
val Graphite4     = Color(0xFF23232E)
val GraphiteLine  = Color(0xFF2C2C39)
val GraphiteLineDim = Color(0xFF212129)
/**
 * Mist and MistMuted are the foreground tones in the dark-theme neutral group.
 */
val Mist          = Color(0xFFEDEDF3)
val MistMuted     = Color(0xFF9C9CB0)
// — светлые нейтрали (светлая тема) —
val Paper0        = Color(0xFFF6F6F9)
val Paper1        = Color(0xFFFFFFFF)
val Paper2        = Color(0xFFF0F0F5)
val Paper3        = Color(0xFFE9E9F0)
val Paper4        = Color(0xFFE2E2EA)
val PaperLine     = Color(0xFFD9D9E3)
val PaperLineDim  = Color(0xFFE7E7EE)
/**
 * Ink and InkMuted are the foreground tones in the light-theme neutral group.
 */
val Ink           = Color(0xFF14141B)
val InkMuted      = Color(0xFF5C5C70)
/**
 * White has the same value as Paper1.
 */
val White         = Color(0xFFFFFFFF)
