/*
 * Adapts a presence collector so each UserPresence is passed downstream paired with one fixed
 * RoomUser.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.store.RoomUser
import de.connect2x.trixnity.client.store.UserPresence
import kotlinx.coroutines.flow.FlowCollector

internal class WatchMembersMapCollector(
    private val downstream: FlowCollector<Pair<RoomUser, UserPresence>>,
    private val user: RoomUser,
) : FlowCollector<UserPresence> {
    override suspend fun emit(value: UserPresence) {
        // Suspends until the downstream collector accepts the pair.
        downstream.emit(user to value)
    }
}
