package ca.ls3.softphone.ui

import androidx.compose.runtime.State
import ca.ls3.softphone.core.ticked

/** Ticks seconds counts forward from the moment [readAt] using the current [clock] value. */
private class Live(private val clock: State<Long>, private val readAt: Long) {
    /** Seconds for [base], ticked forward from [readAt] to the current clock value. */
    fun secs(base: Int): Int = base.ticked(readAt, clock.value)
}
