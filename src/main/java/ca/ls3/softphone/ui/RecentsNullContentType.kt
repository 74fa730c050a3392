/*
 * Content-type function that puts every call-log entry in one null type.
 */
package ca.ls3.softphone.ui

import ca.ls3.softphone.core.CallLogEntry

internal object RecentsNullContentType : (CallLogEntry) -> Any? {
    override fun invoke(item: CallLogEntry): Any? = null
}
