package ca.ls3.softphone.desktop

import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.delay

/**
 * Checks the window's display (bounds and scale) once a second. When it
 * changes while the window is showing, nudges the size by one pixel and back,
 * then revalidates and repaints so the window redraws for the new display.
 */
internal suspend fun watchWindowRepaint(scope: FrameWindowScope) {
    var last = displayKey(scope)
    while (true) {
        delay(1000)
        val now = displayKey(scope)
        // Empty means no graphics configuration yet; last stays unchanged.
        if (now.isEmpty() || now == last) continue
        last = now
        // Changes seen while hidden are recorded but never replayed later.
        if (!scope.window.isShowing) continue
        val s = scope.window.size
        // Resizing by one pixel and back forces relayout for the new scale.
        scope.window.setSize(s.width + 1, s.height)
        scope.window.setSize(s.width, s.height)
        scope.window.invalidate()
        scope.window.validate()
        scope.window.repaint()
    }
}

private fun displayKey(scope: FrameWindowScope): String {
    val cfg = scope.window.graphicsConfiguration ?: return ""
    val t = cfg.defaultTransform
    return "${cfg.bounds}|${t.scaleX}x${t.scaleY}"
}
