/*
 * Recognizes a touch tap: after a press, it calls toggle only if the pointer lifts before the
 * long-press timeout and within touch slop of where it went down.
 */
package ca.ls3.support

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType

private suspend fun AwaitPointerEventScope.awaitTapGesture(toggle: () -> Unit) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Mouse, stylus and other non-touch presses return without toggling.
    if (down.type != PointerType.Touch) return
    val up = waitForUpOrCancellation()
    // A null up means the gesture was cancelled, so nothing toggles.
    if (up != null && up.uptimeMillis - down.uptimeMillis < viewConfiguration.longPressTimeoutMillis &&
        (up.position - down.position).getDistance() < viewConfiguration.touchSlop
    ) toggle()
}
