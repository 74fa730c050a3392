/*
 * Forwards viewer, calendars, level and stop unchanged, in order, to CalendarState.share.
 */
package ca.ls3.support

suspend fun shareAction(
    cal: CalendarState,
    viewer: Int,
    calendars: List<Int>,
    level: String,
    stop: List<Int>,
) {
    cal.share(viewer, calendars, level, stop)
}
