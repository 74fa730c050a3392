/*
 * Renders one recents row by index, either reporting selection to a caller or toggling inline
 * expansion locally.
 */
package ca.ls3.softphone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ca.ls3.softphone.core.CallLogEntry

// Row content for the recents list: selects through onSelect when given,
// otherwise toggles the row's inline expansion.
internal class RecentsListItem(
    private val items: List<CallLogEntry>,
    private val onSelect: ((CallLogEntry) -> Unit)?,
    private val state: AppState,
    private val selected: CallLogEntry?,
    private val expanded: MutableState<CallLogEntry?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // In select mode rows never expand and only the entry identical (===) to selected is
        // highlighted.
        if (onSelect != null) {
            // The click action is remembered per onSelect and entry, so it is rebuilt only when
            // either changes.
            CallLogRow(
                entry = entry, state = state,
                expanded = false, selected = selected === entry,
                onClick = remember(onSelect, entry) { RecentsSelectAction(onSelect, entry) },
            )
        } else {
            // Only one row is expanded at a time: clicking B while A is open sets expanded to B.
            CallLogRow(
                entry = entry, state = state,
                expanded = expanded.value === entry,
                onClick = remember(entry) { RecentsToggleExpanded(entry, expanded) },
            )
        }
    }
}
