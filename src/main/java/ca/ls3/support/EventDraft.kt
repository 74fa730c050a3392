/*
 * Holds one calendar event's fields; id and reminder may be null, while occ and tz default to
 * empty.
 */
package ca.ls3.support

data class EventDraft(
    val id: Int?,
    val calendar: Int,
    val title: String,
    val start: String,
    val end: String,
    val allDay: Boolean,
    val location: String,
    val notes: String,
    val rrule: String,
    val reminder: Int?,
    val occ: String = "",
    val tz: String = "",
)
