/*
 * Clears this user's typing state in the room and ignores any failure.
 */
package ca.ls3.support

import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.client.MatrixClient

suspend fun stopTyping(client: MatrixClient, room: String) {
    runCatching { client.api.room.setTyping(RoomId(room), client.userId, false) }
}
