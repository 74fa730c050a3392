/*
 * Dials from the shared app state when Enter or numpad Enter goes down.
 */
package ca.ls3.softphone.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EnterKeyHandler(private val state: AppState) : (KeyEvent) -> Boolean {
    /**
     * Only key-down dials, so the key's release does not dial again; true consumes the event,
     * false passes it on.
     */
    override fun invoke(e: KeyEvent): Boolean =
        if (e.type == KeyEventType.KeyDown &&
            (e.key == Key.Enter || e.key == Key.NumPadEnter)
        ) {
            state.dial()
            true
        } else false
}
