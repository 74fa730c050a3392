/*
 * Wraps a per-entry key function as an index lookup over items.
 */
package ca.ls3.softphone.ui

import ca.ls3.softphone.core.CallLogEntry

internal class RecentsItemKey(
    private val key: (CallLogEntry) -> Any,
    private val items: List<CallLogEntry>,
) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
