/*
 * Holds one calendar event's data as an immutable value, with equality, hashing and copy()
 * generated from its constructor fields.
 */
package ca.ls3.support

/**
 * Only the last six parameters have defaults, so every other field must be given on construction.
 */
data class CalEvent(
    val id: Int,
    val series: Int?,
    val calendar: Int,
    val calendarName: String,
    val color: String,
    val owner: Int,
    val ownerName: String,
    val level: String,
    val title: String,
    val location: String,
    val notes: String,
    val start: String,
    val end: String,
    val allDay: Boolean,
    val occ: String,
    val rrule: String,
    val reminder: Int?,
    val seriesStart: String? = null,
    val seriesEnd: String? = null,
    val tz: String = "",
    val remote: Boolean = false,
    val remoteSeries: Boolean = false,
    val stale: Boolean = false,
)
