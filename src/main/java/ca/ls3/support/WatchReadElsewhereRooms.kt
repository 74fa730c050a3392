package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.user
import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.events.m.ReceiptType
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * For each room, follows this user's read receipts (`m.read` and
 * `m.read.private`, also those sent from other sessions). When the latest
 * receipt is newer than the last recorded read, it is recorded, the room's
 * new-message count is cleared and the read state is saved.
 */
// One collector per room; all of them end together with this scope.
internal suspend fun AppState.watchReadElsewhereRooms(rooms: Set<RoomId>, c: MatrixClient) = coroutineScope {
    for (r in rooms) {
        launch {
            c.user.getReceiptsById(r, c.userId).collect { u ->
                val rr = u?.receipts ?: return@collect
                // The newer of the two receipt kinds wins: a private receipt at 1200 and a public
                // one at 1000 give 1200.
                val latest = listOfNotNull(rr[ReceiptType.PrivateRead], rr[ReceiptType.Read])
                    .maxOfOrNull { it.receipt.timestamp } ?: return@collect
                val current = lastRead[r] ?: 0L
                // Only a strictly newer receipt writes, so a repeated one saves nothing; a room
                // with no record counts as 0.
                if (latest > current) {
                    lastRead[r] = latest
                    newCount.remove(r)
                    saveRead()
                }
            }
        }
    }
}
