package ca.ls3.support

import androidx.compose.ui.graphics.Color

/** An inline span: text with its foreground and background colors. */
private class Chip(val text: String, val fg: Color, val bg: Color)
