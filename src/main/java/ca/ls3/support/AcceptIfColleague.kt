package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import kotlinx.coroutines.withTimeoutOrNull

// Confirm with a time cap that the sender is a colleague, else list it as a message request.
// Only auto-join on a positive check, never on an error or slow lookup.
internal suspend fun AppState.acceptIfColleague(client: MatrixClient, did: DmRequest, notify: Boolean) {
    // A timeout yields null, and == true turns null into false, so a slow check lists a request.
    val isCoworker = withTimeoutOrNull(15_000) { isColleague(client, did) } == true
    if (isCoworker) {
        val result = client.api.room.joinRoom(did.roomId)
        if (result.isSuccess) return // auto-joined; no request row
    }
    autoAccepting.remove(did.roomId.full) // not confirmed or join failed: list it as a request instead
    // Skip if already listed, so repeat events add no duplicate row; the list stays newest first.
    if (requests.none { request -> request.roomId == did.roomId }) {
        requests = (requests + did).sortedByDescending { request -> request.time }
    }
    if (notify) {
        noteOpen { openPrivate() }
        Platform.notify("Message request", did.fromName + " wants to message you privately", soundOn)
    }
}
