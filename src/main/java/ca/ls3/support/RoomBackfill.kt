/*
 * Pages backwards through a room's timeline from a known event, takes each entry's first emitted
 * value, and feeds it to a BackfillCollector until UnseenEventFilter returns false. caughtUp and n
 * are Ref holders, so the caller shares them with the filter and the collector.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.room
import de.connect2x.trixnity.client.store.TimelineEvent
import de.connect2x.trixnity.clientserverapi.model.room.GetEvents
import de.connect2x.trixnity.core.model.RoomId
import kotlin.jvm.internal.Ref
import kotlin.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile

internal class RoomBackfill(
    private val client: MatrixClient,
    private val room: RoomId,
    private val last: TimelineEvent,
    private val roomDone: Boolean,
    private val appState: AppState,
    private val caughtUp: Ref.BooleanRef,
    private val n: Ref.IntRef,
) : suspend () -> Boolean {
    override suspend operator fun invoke(): Boolean {
        client.room.getTimelineEvents(room, last.event.id, GetEvents.Direction.BACKWARDS) {
            fetchTimeout = Duration.parse("30s")
            decryptionTimeout = Duration.parse("3s")
        }.map { it.first() }.takeWhile(UnseenEventFilter(roomDone, appState, caughtUp)).collect(
            BackfillCollector(
                appState,
                client,
                n
            )
        )
        // Reached whether the filter stopped early or the timeline ended; errors propagate as
        // exceptions.
        return true
    }
}
