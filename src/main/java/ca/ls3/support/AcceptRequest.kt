/*
 * Joins the requested room; on success removes the request row and opens the room in the private
 * tab, otherwise sets an error message.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient

internal suspend fun AppState.acceptRequest(client: MatrixClient, did: DmRequest) {
    val result = client.api.room.joinRoom(did.roomId)
    if (result.isSuccess) {
        requests = requests - did
        openFromList(did.roomId)
        privateTab = true
        inboxTab = false
    }
    if (result.isFailure) {
        dmError = "Could not accept. Try again."
    }
}
