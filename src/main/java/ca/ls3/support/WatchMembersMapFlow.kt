/*
 * Turns a presence flow into a flow of user–presence pairs, handing collection to
 * WatchMembersMapCollector.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.store.RoomUser
import de.connect2x.trixnity.client.store.UserPresence
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Pair each UserPresence emission with the known RoomUser. */
internal class WatchMembersMapFlow(
    private val source: Flow<UserPresence>,
    private val user: RoomUser,
) : Flow<Pair<RoomUser, UserPresence>> {
    /**
     * Each collect call starts a new collection of source, attaching the same user to every value.
     */
    override suspend fun collect(collector: FlowCollector<Pair<RoomUser, UserPresence>>) =
        source.collect(WatchMembersMapCollector(collector, user))
}
