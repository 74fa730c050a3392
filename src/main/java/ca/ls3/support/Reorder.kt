package ca.ls3.support

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Drag reordering of lazy list rows keyed by string ids.
 * [save] receives the new order of [ids] when the dragged row passes another one.
 */
class Reorder(val list: LazyListState) {
    var key: String? by mutableStateOf(null)
    private var start = 0f
    private var moved by mutableStateOf(0f)

    fun begin(k: String) {
        // If the row is not currently laid out, no drag starts and key stays unchanged.
        val info = list.layoutInfo.visibleItemsInfo.find { it.key == k } ?: return
        start = info.offset.toFloat(); moved = 0f; key = k
    }
    fun end() { key = null; moved = 0f }

    /** Pixels a row should be pushed while dragged, so it tracks the finger. */
    fun shift(k: String): Float {
        if (k != key) return 0f
        val o = list.layoutInfo.visibleItemsInfo.find { it.key == k }?.offset ?: return 0f
        // Where the finger puts the row, minus where layout put it. Example: start 100, moved 30,
        // offset 160 after a swap gives -30.
        return start + moved - o
    }

    fun drag(dy: Float, ids: List<String>, save: (List<String>) -> Unit) {
        val k = key ?: return
        moved += dy
        val me = list.layoutInfo.visibleItemsInfo.find { it.key == k } ?: return
        // Midpoint of the dragged row in viewport pixels.
        val mid = start + moved + me.size / 2f
        val t = list.layoutInfo.visibleItemsInfo.find {
            it.key != k && it.key in ids && mid >= it.offset && mid < it.offset + it.size
        } ?: return
        val i = ids.indexOf(k)
        val j = ids.indexOf(t.key as String)
        if (i < 0) return
        val c = t.offset + t.size / 2f
        // Reordering waits until the midpoint passes the target's centre, so rows do not flip back
        // and forth at an edge.
        if (j > i && mid > c || j < i && mid < c) {
            save(ids.toMutableList().apply { removeAt(i); add(j, k) })
        }
    }
}
