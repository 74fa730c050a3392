package ca.ls3.softphone.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * The empty onTap still claims each tap, which is what blocks it.
 */
internal object IncomingCallCardTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Swallow taps so they don't reach what lies behind the card.
        detectTapGestures(onTap = { })
    }
}
