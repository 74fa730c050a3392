package ca.ls3.softphone.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class BarEditorDragHandler(
    private val start: (Tab, Int) -> Unit,
    private val tab: Tab,
    private val end: (Int) -> Unit,
    private val rowPx: Float,
    private val dragging: MutableState<Tab?>,
    private val dy: MutableState<Float>,
    private val order: MutableState<List<Tab>>,
    private val inBar: Int,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // end(2) runs on both finish and cancel, so an interrupted drag is wrapped up the same way
        // as a completed one.
        detectDragGestures(
            onDragStart = { start(tab, 2) },
            onDragEnd = { end(2) },
            onDragCancel = { end(2) },
            onDrag = { change, dragAmount ->
                change.consume()
                dragBy(rowPx, dragging, dy, order, inBar, dragAmount.y)
            },
        )
    }
}
