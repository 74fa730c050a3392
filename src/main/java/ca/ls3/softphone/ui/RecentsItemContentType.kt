/*
 * Turns a per-entry content-type function into an index lookup; out-of-range indexes throw.
 */
package ca.ls3.softphone.ui

import ca.ls3.softphone.core.CallLogEntry

internal class RecentsItemContentType(
    private val contentType: (CallLogEntry) -> Any?,
    private val items: List<CallLogEntry>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
