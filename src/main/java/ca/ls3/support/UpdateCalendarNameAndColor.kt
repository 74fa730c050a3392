/*
 * Sends updateCalendar a copy of c with the new name and color, other fields kept.
 */
package ca.ls3.support

suspend fun updateCalendarNameAndColor(cal: CalendarState, c: CalCalendar, name: String, color: String) {
    cal.updateCalendar(c.copy(name = name, color = color))
}
