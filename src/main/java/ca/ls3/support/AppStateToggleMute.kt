/*
 * Sets or deletes the room's muted tag on the server, and if that fails, sets muted to the
 * opposite of on for the room and puts a message in sendError.
 */
package ca.ls3.support

import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.core.model.events.m.TagEventContent

suspend fun AppState.toggleMute(on: Boolean, client: MatrixClient, room: String) {
    val r = if (on) client.api.room.setTag(client.userId, RoomId(room), MUTED_TAG, TagEventContent.Tag())
    else client.api.room.deleteTag(client.userId, RoomId(room), MUTED_TAG)
    if (r.isFailure) {
        // A failed unmute with on false keeps the room in muted.
        muted = if (on) muted - room else muted + room
        sendError = if (on) "Could not mute it. Try again."
        else "Could not unmute it. Try again."
    }
}
