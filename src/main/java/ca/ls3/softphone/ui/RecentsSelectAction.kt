/*
 * Binds one entry to onSelect as a no-argument click action.
 */
package ca.ls3.softphone.ui

import ca.ls3.softphone.core.CallLogEntry

internal class RecentsSelectAction(
    private val onSelect: (CallLogEntry) -> Unit,
    private val entry: CallLogEntry,
) : () -> Unit {
    override fun invoke() = onSelect(entry)
}
