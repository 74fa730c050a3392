package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.store.RoomUser
import de.connect2x.trixnity.client.store.UserPresence
import de.connect2x.trixnity.client.user
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

// Emits the member paired with its current presence, or null when there is no member.
internal suspend fun FlowCollector<Pair<RoomUser, UserPresence?>?>.emitMemberPresence(
    u: RoomUser?,
    client: MatrixClient,
) {
    // A null member still emits one null, so the combine slot gets a value; otherwise each
    // presence update re-emits the pair.
    emitAll(
        if (u == null)
            flowOf(null)
        else
            client.user.getPresence(u.userId).map { u to it }
    )
}
