package ca.ls3.softphone.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** Pin a popup to [at] from the anchor's top-left, moving it back when it overflows (but never off-screen). */
internal class MenuPosition(private val at: IntOffset) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect, windowSize: IntSize,
        layoutDirection: LayoutDirection, popupContentSize: IntSize,
    ): IntOffset {
        var x = anchorBounds.left + at.x
        var y = anchorBounds.top + at.y
        // Slide left so the popup's right edge meets the window's.
        if (x + popupContentSize.width > windowSize.width) x = windowSize.width - popupContentSize.width
        // Flip above the point: y 900, height 300, window 1000 gives 600.
        if (y + popupContentSize.height > windowSize.height) y -= popupContentSize.height
        // Clamp last, so oversized popups start at the window edge.
        return IntOffset(x.coerceAtLeast(0), y.coerceAtLeast(0))
    }
}
