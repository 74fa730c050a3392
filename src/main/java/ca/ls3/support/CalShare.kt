/*
 * Holds one calendar share record as an immutable value with field-based equality.
 */
package ca.ls3.support

data class CalShare(
    val id: Int,
    val viewer: Int,
    val viewerName: String,
    val calendar: Int?,
    val calendarName: String,
    val level: String,
)
