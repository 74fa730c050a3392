/*
 * Opens and un-minimizes the window each time showRequest changes to a non-zero value, and bumps
 * the raise counter so the window is brought to the front.
 */
package ca.ls3.softphone.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

/** Bring the window forward when a show request arrives. */
@Composable
internal fun RaiseWindowEffect(
    windowState: WindowState,
    windowOpen: MutableState<Boolean>,
    raiseRequest: MutableState<Int>,
) {
    LaunchedEffect(showRequest.value) {
        // Zero means no request has arrived yet, so the first composition does not raise the
        // window.
        if (showRequest.value == 0) return@LaunchedEffect
        windowOpen.value = true
        windowState.isMinimized = false
        raiseRequest.value++
    }
}
