/*
 * Groups one date with its events; emptyThrough defaults to null.
 */
package ca.ls3.support

data class CalDay(val date: String, val events: List<CalEvent>, val emptyThrough: String? = null)
