/*
 * Key handler used as a plain function: on key-down with Ctrl or Meta held, plus-type keys step
 * the text scale up one and minus-type keys down one, returning true so the event counts as
 * consumed.
 */
package ca.ls3.softphone.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import ca.ls3.softphone.ui.AppState

/**
 * Ctrl + / Ctrl - (also Cmd on macOS, plus keypad variants) step the app text scale.
 */
class ZoomKeyHandler(private val state: AppState) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key releases and keys pressed without a modifier are reported as unhandled.
        if (e.type != KeyEventType.KeyDown || !(e.isCtrlPressed || e.isMetaPressed)) return false
        return when (e.key) {
            Key.Equals,
            Key.Plus,
            Key.NumPadAdd,
            -> { state.stepTextScale(1); true }
            Key.Minus,
            Key.NumPadSubtract,
            -> { state.stepTextScale(-1); true }
            else -> false
        }
    }
}
