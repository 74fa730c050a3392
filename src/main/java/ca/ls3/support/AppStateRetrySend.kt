package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.room
import de.connect2x.trixnity.core.model.RoomId

suspend fun retrySend(c: MatrixClient, room: RoomId, m: Message) {
    // Any failure is swallowed, so a retry never throws to the caller.
    runCatching {
        // Local message ids carry a "tx-" prefix in front of the transaction id.
        c.room.retrySendMessage(room, m.id.removePrefix("tx-"))
    }
}
