package ca.ls3.softphone.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Long-press drag reordering. */
internal class BarEditorDragHandler(private val start: (Tab, Int) -> Unit, private val tab: Tab, private val end: (Int) -> Unit, private val rowPx: Float, private val dragging: MutableState<Tab?>, private val dy: MutableState<Float>, private val order: MutableState<List<Tab>>, private val inBar: Int) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Reordering starts only after a long press, so ordinary scrolls pass through. Cancel ends
        // like a release. Moves are consumed so parents don't scroll, and only vertical movement
        // is used.
        detectDragGesturesAfterLongPress(
            onDragStart = { start(tab, 1) },
            onDragEnd = { end(1) },
            onDragCancel = { end(1) },
            onDrag = { change, amount ->
                change.consume()
                barEditorDragBy(rowPx, dragging, dy, order, inBar, amount.y)
            },
        )
    }
}
