package ca.ls3.softphone.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

/** Measurement for the name line: name, dot and cue side by side, vertically
 *  centred. When name and cue don't both fit next to the dot, the cue keeps
 *  at least half of the remaining room (but never more than it wants) and
 *  the name gets the rest. */
internal object NameLineMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val name = measurables[0]
        val dot = measurables[1]
        val cue = measurables[2]
        // The dot always gets its full natural size; only name and cue share the rest.
        val d = dot.measure(Constraints())
        val cp: Placeable
        val np: Placeable
        // With unbounded width, name and cue both take their natural widths.
        if (!constraints.hasBoundedWidth) {
            np = name.measure(Constraints())
            cp = cue.measure(Constraints())
        } else {
            // Zero when the dot alone fills the width.
            val avail = (constraints.maxWidth - d.width).coerceAtLeast(0)
            val nameWants = name.maxIntrinsicWidth(Int.MAX_VALUE)
            val cueWants = cue.maxIntrinsicWidth(Int.MAX_VALUE)
            // Example: avail 200, name 180, cue 60: cue gets max(20, 100) capped at 60 = 60, name
            // 140. With cue 150: cue 100, name 100.
            val cueGets = if (nameWants + cueWants <= avail) cueWants else
                kotlin.math.max(avail - nameWants, avail / 2).coerceAtMost(cueWants)
            np = name.measure(Constraints(maxWidth = (avail - cueGets).coerceAtLeast(0)))
            cp = cue.measure(Constraints(maxWidth = cueGets))
        }
        val height = kotlin.math.max(np.height, kotlin.math.max(d.height, cp.height))
        return layout(np.width + d.width + cp.width, height) {
            np.place(0, (height - np.height) / 2)
            d.place(np.width, (height - d.height) / 2)
            cp.place(np.width + d.width, (height - cp.height) / 2)
        }
    }
}
