/*
 * Sets or deletes the room's favourite tag on the server, and if that fails, sets favourites to
 * the opposite of on for the room and puts a message in sendError.
 */
package ca.ls3.support

import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.core.model.events.m.TagEventContent

suspend fun AppState.toggleFavourite(on: Boolean, client: MatrixClient, room: String) {
    val r = if (on) client.api.room.setTag(client.userId, RoomId(room), FAVOURITE_TAG, TagEventContent.Tag())
    else client.api.room.deleteTag(client.userId, RoomId(room), FAVOURITE_TAG)
    if (r.isFailure) {
        // For example, a failed add with on true leaves favourites without the room.
        favourites = if (on) favourites - room else favourites + room
        sendError = if (on) "Could not add it to favourites. Try again."
        else "Could not remove it from favourites. Try again."
    }
}
