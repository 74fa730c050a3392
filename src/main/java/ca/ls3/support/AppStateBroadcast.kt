/*
 * Sends the same text to each listed room in turn, then records a one-line summary of how many
 * sends failed in the shared app state.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.room
import de.connect2x.trixnity.core.model.RoomId

internal class AppStateBroadcast(
    private val rooms: List<RoomId>,
    private val appState: AppState,
    private val client: MatrixClient,
    private val t: String,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        var failed = 0
        for (roomId in rooms) {
            val sent = runCatching {
                client.room.sendMessage(
                    roomId,
                    builder = AppStateBroadcastText(t),
                )
            }
            // Failures are counted, not rethrown, so later rooms are still tried; 3 rooms with 1
            // failure yields "Sending to 2, failed for 1."
            if (sent.isFailure) failed++
        }
        appState.broadcastResult = (
            if (failed == 0)
                "Sending to ${rooms.size} ${if (rooms.size == 1) "provider" else "providers"}."
            else
                "Sending to ${rooms.size - failed}, failed for $failed."
        )
    }
}
