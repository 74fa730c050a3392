package ca.ls3.softphone.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Drag reordering: [mode] 1 is a long-press drag on a row, 2 an immediate drag on the row's
 * handle. The mode is passed on to [start] and [end].
 */
internal class BarEditorDragHandler(private val start: (Tab, Int) -> Unit, private val tab: Tab, private val end: (Int) -> Unit, private val rowPx: Float, private val dragging: MutableState<Tab?>, private val dy: MutableState<Float>, private val order: MutableState<List<Tab>>, private val inBar: Int, private val mode: Int = 1) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (mode == 1) {
            // Reordering starts only after a long press, so ordinary scrolls pass through. Cancel ends
            // like a release. Moves are consumed so parents don't scroll, and only vertical movement
            // is used.
            detectDragGesturesAfterLongPress(
                onDragStart = { start(tab, 1) },
                onDragEnd = { end(1) },
                onDragCancel = { end(1) },
                onDrag = { change, amount ->
                    change.consume()
                    dragBy(rowPx, dragging, dy, order, inBar, amount.y)
                },
            )
            return
        }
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

/**
 * Adds [deltaY] to the dragged tab's offset; once it has passed half a row, the tab trades places
 * with its neighbour, within the first [inBar] tabs, and the offset drops by that row.
 */
internal fun dragBy(rowPx: Float, dragging: MutableState<Tab?>, dy: MutableState<Float>, order: MutableState<List<Tab>>, inBar: Int, deltaY: Float) {
    val tab = dragging.value ?: return
    dy.value += deltaY
    val list = order.value
    val i = list.indexOf(tab)
    if (i !in 0 until inBar) return
    val j = when {
        dy.value > rowPx / 2 && i + 1 < inBar -> i + 1
        dy.value < -rowPx / 2 && i > 0 -> i - 1
        else -> return
    }
    order.value = list.toMutableList().apply { this[i] = this[j]; this[j] = tab }
    dy.value -= (j - i) * rowPx
}
