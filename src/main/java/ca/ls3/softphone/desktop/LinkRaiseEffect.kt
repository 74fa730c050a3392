/*
 * Shows a number that arrives through a link on the keypad, then makes sure the window is open and
 * not minimized, and bumps the raise counter so the window is brought forward.
 */
package ca.ls3.softphone.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import ca.ls3.softphone.ui.AppState

/** Put a linked number on the keypad and bring the window forward. */
@Composable
internal fun LinkRaiseEffect(
    link: String?,
    state: AppState,
    windowState: WindowState,
    windowOpen: MutableState<Boolean>,
    raiseRequest: MutableState<Int>,
) {
    LaunchedEffect(link) {
        val number = link ?: return@LaunchedEffect
        // The number is already captured from the parameter, so clearing linkedNumber here does
        // not lose it.
        linkedNumber.value = null
        state.showOnKeypad(number)
        windowOpen.value = true
        windowState.isMinimized = false
        // A counter rather than a flag gives every request a new value, so a second raise is still
        // seen as a change.
        raiseRequest.value++
    }
}
