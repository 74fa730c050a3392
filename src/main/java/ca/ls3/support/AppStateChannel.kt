/*
 * Watches one room's latest timeline events and its outbox of unsent messages, pairs them with
 * pairEventsWithOutbox, and passes each settled snapshot to handleChannelEvents. A newer snapshot
 * cancels the handling of an older one.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.room
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import de.connect2x.trixnity.core.model.RoomId
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

/**
 * Suspends while collecting, so it runs until the caller's coroutine is cancelled. Each pageSize
 * value limits how many of the latest timeline events are used.
 */
internal suspend fun AppState.observeChannel(matrixClient: MatrixClient, roomId: RoomId) {
        // Pending outbox messages of the room, without the ones already gone
        val outbox = matrixClient.room
            .getOutbox(roomId)
            .flatMapLatest { outboxFlows ->
                when (outboxFlows.isEmpty()) {
                    // combine over an empty list of flows never emits, so an empty outbox sends
                    // one empty list and the timeline combine can still fire.
                    true -> flowOf(listOf())

                    else -> combine(outboxFlows) { it.filterNotNull() }
                }
            }
        // debounce(50) waits for 50 ms without new values, so a burst of event updates yields one
        // snapshot.
        matrixClient.room
            .getLastTimelineEvents(roomId) { fetchSize = 100 }
            .flatMapLatest { latest -> pageSize.mapLatest { n -> latest?.take(n)?.toList().orEmpty() } }
            .flatMapLatest { timelineEventFlows ->
                when (timelineEventFlows.isEmpty()) {
                    // Same empty-list guard as the outbox, so an empty timeline still produces a
                    // snapshot.
                    true -> flowOf(listOf())

                    else -> combine(timelineEventFlows) { it.toList() }
                }
            }
            .combine(outbox) { timelineEvents, outboxMessages ->
                pairEventsWithOutbox(timelineEvents, outboxMessages)
            }
            .debounce(50)
            .collectLatest { handleChannelEvents(it, matrixClient, roomId) }
    }
