package ca.ls3.softphone.ui

import androidx.compose.runtime.Composable

/**
 * One shared lambda, so every use passes the same empty content.
 */
internal object SharedContent {
    /** Composable content that draws nothing. */
    val emptyContent: @Composable () -> Unit = {}
}
