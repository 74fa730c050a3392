/*
 * Holds outlined icons that are each built on first access and then reused. Each property hands
 * one or more SVG path strings to lines, which turns them into a single stroked ImageVector on a
 * 24-unit square viewport.
 */
package ca.ls3.support

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Outlined 24dp icons, built as stroked Compose vector paths from SVG path data.
 */
object ChatIcons {
    /**
     * By lazy, the path parsing runs only when the icon is first read, and later reads return the
     * same instance.
     */
    val inbox: ImageVector by lazy {
        lines("Inbox", "M3 13h4.5L9 15.5h6l1.5-2.5H21", "M5.2 6.6 3 13v5a2 2 0 0 0 2 2h14a2 2 0 0 0 2-2v-5l-2.2-6.4A2 2 0 0 0 16.9 5H7.1a2 2 0 0 0-1.9 1.6Z")
    }
    val `private`: ImageVector by lazy {
        lines("Private messages", "M8 14.5H6.5L4 17v-2.5A2.5 2.5 0 0 1 2.5 12V6A2.5 2.5 0 0 1 5 3.5h9A2.5 2.5 0 0 1 16.5 6v1", "M10 8.5h9a2.5 2.5 0 0 1 2.5 2.5v5a2.5 2.5 0 0 1-2.5 2.5h-1V21l-3-2.5h-5A2.5 2.5 0 0 1 7.5 16v-5A2.5 2.5 0 0 1 10 8.5Z")
    }
    val activity: ImageVector by lazy { lines("Activity", "M3 12h4l3-7 4 14 3-7h4") }
    val lock: ImageVector by lazy {
        lines("Private Messages", "M8 10V7a4 4 0 0 1 8 0v3", "M7 10h10a2 2 0 0 1 2 2v6a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2v-6a2 2 0 0 1 2-2Z")
    }
    val home: ImageVector by lazy { lines("Home", "m3 10 9-7 9 7v10a1 1 0 0 1-1 1h-5v-6H9v6H4a1 1 0 0 1-1-1z") }
    val camera: ImageVector by lazy {
        lines("Camera", "M5 6h9a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2z", "M16 10l5-3v10l-5-3")
    }

    /**
     * Each path string becomes a separate stroke-only path, drawn in argument order. Because the
     * 24dp size matches the 24-unit viewport, one path unit renders as 1dp.
     */
    private fun lines(name: String, vararg paths: String): ImageVector {
        val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        // Each string gets its own parser instance.
        for (d in paths) b.addPath(PathParser().parsePathString(d).toNodes(),
            stroke = SolidColor(Color.Black), strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        return b.build()
    }
}
