/*
 * Fetches a room's last timeline event once rather than observing it.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.room
import de.connect2x.trixnity.client.store.TimelineEvent
import de.connect2x.trixnity.core.model.RoomId
import kotlinx.coroutines.flow.first

internal class LastTimelineEventFetch(private val client: MatrixClient, private val room: RoomId) :
    suspend () -> TimelineEvent? {
    override suspend operator fun invoke(): TimelineEvent? {
        // The outer first() yields the current inner flow or null; the inner first() then takes
        // that flow's first value.
        return client.room.getLastTimelineEvent(room).first()?.first()
    }
}
