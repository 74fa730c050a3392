package ca.ls3.softphone.ui

import androidx.compose.runtime.MutableState

import ca.ls3.softphone.core.CallLogEntry

// Collapses the entry if it is the expanded one, otherwise expands it.
internal class RecentsToggleExpanded(
    private val entry: CallLogEntry,
    private val expanded: MutableState<CallLogEntry?>,
) : () -> Unit {
    override fun invoke() {
        // Compares by identity, so an equal but re-created entry expands instead of collapsing.
        expanded.value = if (expanded.value === entry) null else entry
    }
}
