/*
 * Passes only the share's id and the lvl string onward to CalendarState.setLevel.
 */
package ca.ls3.support

suspend fun setLevelAction(
    cal: CalendarState,
    share: CalShare,
    lvl: String,
) {
    cal.setLevel(share.id, lvl)
}
