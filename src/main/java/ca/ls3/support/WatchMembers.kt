/*
 * Loads a room's members, then keeps AppState's sorted member list in step with the stored
 * members.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.user
import de.connect2x.trixnity.core.model.RoomId
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.transformLatest

internal suspend fun watchMembers(
    client: MatrixClient,
    room: RoomId,
    appState: AppState,
) {
    // Load failure is ignored; watching proceeds with the members already stored.
    runCatching { client.user.loadMembers(room, false) }
    // transformLatest drops an unfinished list when members change, and debounce passes a list
    // only after 200 ms without a newer one.
    val flat = client.user.getAll(room)
        .transformLatest { emitMemberLists(it, client) }
        .debounce(200)
    flat.collectLatest { appState.setSortedMembers(it) }
}
