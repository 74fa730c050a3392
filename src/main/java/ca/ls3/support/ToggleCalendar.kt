/*
 * Sends updateCalendar a copy of c with visible set to on, other fields kept.
 */
package ca.ls3.support

suspend fun toggleCalendar(cal: CalendarState, c: CalCalendar, on: Boolean) {
    cal.updateCalendar(c.copy(visible = on))
}
