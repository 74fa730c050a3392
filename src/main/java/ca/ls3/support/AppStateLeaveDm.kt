package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.core.model.RoomId

internal suspend fun leaveDm(c: MatrixClient, id: RoomId) {
    val room = c.api.room
    // A refused leave throws to the caller, and the room is not forgotten.
    room.leaveRoom(id).getOrThrow()
    // Forgetting runs only after leaving, and any exception from it is ignored.
    runCatching { c.api.room.forgetRoom(id) }
}
