package ca.ls3.softphone.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

/**
 * Pulls the window to the front and requests focus once a raise has been
 * requested. Not gated on the window being open.
 */
private fun frontOnRaise(scope: FrameWindowScope, raiseRequest: MutableState<Int>) {
    // Never reset here, so every call raises while the count stays positive.
    if (raiseRequest.value > 0) {
        scope.window.toFront()
        scope.window.requestFocus()
    }
}
