/*
 * Suspending wrapper that hands link completion to CalendarState.finishLink with no arguments.
 */
package ca.ls3.support

suspend fun finishLinkAction(cal: CalendarState) {
    cal.finishLink()
}
