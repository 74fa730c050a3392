/*
 * Suspending wrapper that passes pr unchanged to CalendarState.startLink to start a link.
 */
package ca.ls3.support

suspend fun startLinkAction(cal: CalendarState, pr: String) {
    cal.startLink(pr)
}
