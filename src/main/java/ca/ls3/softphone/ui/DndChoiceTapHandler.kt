package ca.ls3.softphone.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * The empty onTap still claims each tap, which is what blocks it.
 */
internal object DndChoiceTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Take taps here so they don't reach what lies beneath.
        detectTapGestures(onTap = { })
    }
}
