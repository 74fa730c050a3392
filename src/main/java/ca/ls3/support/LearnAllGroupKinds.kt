package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.core.model.RoomId

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import kotlin.jvm.internal.Ref

/**
 * Learns the kind of every room in [todo], fetching them in parallel.
 */
suspend fun learnAllGroupKinds(todo: List<RoomId>, client: MatrixClient, learned: Ref.BooleanRef) =
    coroutineScope {
        // Every fetch starts before any await, and coroutineScope cancels the others if one
        // throws.
        todo
            .map { room -> async { learnGroupKind(client, room.full, learned) } }
            .forEach { it.await() }
    }
