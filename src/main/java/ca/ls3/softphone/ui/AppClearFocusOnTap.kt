/*
 * Pointer-input handler that clears keyboard focus whenever a tap is detected, so tapping outside
 * a field dismisses its focus.
 */
package ca.ls3.softphone.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class AppClearFocusOnTap(private val focusManager: FocusManager) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps listening for taps until the pointer-input coroutine is
        // cancelled.
        detectTapGestures(
            onTap = {
                // Tapping clears the current focus.
                focusManager.clearFocus()
            },
        )
    }
}
