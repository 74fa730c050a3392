package ca.ls3.support

import androidx.compose.ui.graphics.Color

/** Rail tones for the dark and the light theme. */
private class RailTone(
    val solidDark: Color, val onSolidDark: Color, val tintDark: Color, val glyphDark: Color,
    val solidLight: Color, val onSolidLight: Color, val tintLight: Color, val glyphLight: Color,
)
