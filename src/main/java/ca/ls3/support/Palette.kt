package ca.ls3.support

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** The app-wide color set, with a flag for the dark variant. */
@Immutable
data class Palette(
    val ground: Color,          // page background
    val card: Color,            // surface
    val well: Color,            // recessed areas
    val line: Color,            // hairlines
    val ink: Color,             // primary text
    val ink2: Color,            // secondary text
    val muted: Color,           // quiet text
    val faint: Color,           // faintest text
    val accent: Color,          // the accent
    val onAccent: Color,        // content ON an accent surface
    val accentTint: Color,      // accent-soft wash
    val ok: Color, val okBg: Color,
    val warn: Color, val warnBg: Color,
    val bad: Color, val badBg: Color,
    val side: Color,            // side chrome
    val sideInk: Color,         // text on the side chrome
    val bubbleMine: Color,      // the user's message bubble
    val onBubbleMine: Color,
    val notice: Color,          // notice grounds
    val onNotice: Color,
    val select: Color,          // row selection
    val dark: Boolean,
    val fill: Color = accent,   // structural fills
    val onFill: Color = onAccent,
)
