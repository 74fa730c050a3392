package ca.ls3.softphone.desktop

import androidx.compose.runtime.MutableState
import ca.ls3.softphone.ui.AppState

/**
 * Pushes a realtime reconnect when the window is open.
 */
internal fun reconnectIfWindowOpen(state: AppState, windowOpen: MutableState<Boolean>) {
    // A closed window does nothing, and nothing is remembered for reopening.
    if (windowOpen.value) state.reconnectNow()
}
