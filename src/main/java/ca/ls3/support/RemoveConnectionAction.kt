/*
 * Passes only the connection's id, not the whole object, to CalendarState.removeConnection.
 */
package ca.ls3.support

suspend fun removeConnectionAction(cal: CalendarState, connection: CalConnection) {
    cal.removeConnection(connection.id)
}
