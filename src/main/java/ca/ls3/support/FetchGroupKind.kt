package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.events.StateEventContent

/**
 * The `ca.ls3.group` state event of a room, fetched once.
 */
suspend fun fetchGroupKind(client: MatrixClient, room: String): Result<StateEventContent> =
    client.api.room.getStateEventContent(Session.GROUP_STATE, RoomId(room))
