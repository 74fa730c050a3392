/*
 * Forwards to CalendarState.cancelLink and returns its result unchanged, without suspending.
 */
package ca.ls3.support

fun cancelLinkAction(cal: CalendarState) = cal.cancelLink()
