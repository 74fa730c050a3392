/*
 * Key-event handler that turns Ctrl or Meta zoom shortcuts into one-step text-scale changes on
 * AppState, returning true only when it consumed the event.
 */
package ca.ls3.softphone.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class AppTextScaleKeyHandler(private val state: AppState) : (KeyEvent) -> Boolean {
    /** ⌘/Ctrl with = / + / − steps the text zoom. */
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up events and unmodified keys are passed on, so releasing a shortcut never steps the
        // scale again.
        if (e.type != KeyEventType.KeyDown || !(e.isCtrlPressed || e.isMetaPressed)) return false
        return when (e.key) {
            // Plus, Equals and the numpad plus all zoom in by one step.
            Key.Equals, Key.Plus, Key.NumPadAdd -> { state.stepTextScale(+1); true }
            Key.Minus, Key.NumPadSubtract -> { state.stepTextScale(-1); true }
            else -> false
        }
    }
}
