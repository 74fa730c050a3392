package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.store.RoomUser
import de.connect2x.trixnity.client.store.UserPresence
import de.connect2x.trixnity.core.model.UserId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

internal suspend fun FlowCollector<List<Pair<RoomUser, UserPresence?>?>>.emitMemberLists(
    all: Map<UserId, Flow<RoomUser?>>,
    client: MatrixClient,
) {
    // transformLatest cancels the previous presence subscription whenever that member's RoomUser
    // flow emits again.
    val flows = all.map { entry ->
        // iterate over each RoomUser flow and (for non-null) fetch & emit presence (if present)
        entry.value.transformLatest<RoomUser?, Pair<RoomUser, UserPresence?>?> { u ->
            emitMemberPresence(u, client)
        }
    }
    emitAll(
        if (flows.isEmpty())
            flowOf(listOf())  // combine over no flows would not emit
        else
            combine(flows) {
                // Emits only after every member flow has emitted once; order follows the map's
                // iteration and keeps null entries.
                it.toList()
            }
    )
}
