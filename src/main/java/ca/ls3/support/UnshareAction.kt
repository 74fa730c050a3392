/*
 * Passes only the share's id, not the whole object, to CalendarState.unshare.
 */
package ca.ls3.support

suspend fun unshareAction(cal: CalendarState, share: CalShare) {
    cal.unshare(share.id)
}
