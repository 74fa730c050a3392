package ca.ls3.softphone.ui

import androidx.compose.ui.graphics.Color

// One labelled status row: a value, its tone colour and an optional tap action.
internal class SetHealth(
    val label: String,
    val value: String,
    val tone: Color,
    val onClick: (() -> Unit)?
)
