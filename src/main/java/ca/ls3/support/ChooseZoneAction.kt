/*
 * Suspends while CalendarState.chooseZone handles the zone string tz, passed through unchanged.
 */
package ca.ls3.support

suspend fun chooseZoneAction(cal: CalendarState, tz: String) {
    cal.chooseZone(tz)
}
