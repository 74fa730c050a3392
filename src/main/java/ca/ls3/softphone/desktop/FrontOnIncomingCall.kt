package ca.ls3.softphone.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import ca.ls3.softphone.ui.AppState

/**
 * Incoming call: pull the window to the front and request focus, but only
 * while the window is open and not already focused.
 */
private fun frontOnIncomingCall(scope: FrameWindowScope, state: AppState, windowOpen: MutableState<Boolean>) {
    // Repeats on every call while a call is incoming and focus hasn't arrived.
    if (state.incoming != null && windowOpen.value && !scope.window.isFocused) {
        scope.window.toFront()
        scope.window.requestFocus()
    }
}
