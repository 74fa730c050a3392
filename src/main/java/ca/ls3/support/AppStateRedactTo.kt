package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.core.model.EventId
import de.connect2x.trixnity.core.model.RoomId

/**
 * Redacts event id; unlike reactTo, this takes an EventId, not a Message. A redaction is not a
 * message, so it goes through the room API rather than a message builder.
 */
suspend fun MatrixClient.redactTo(room: RoomId, id: EventId) =
    api.room.redactEvent(room, id)
