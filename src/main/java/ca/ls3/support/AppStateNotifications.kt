package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.room
import kotlinx.coroutines.CoroutineScope

/**
 * Hands every timeline event arriving from now on to the notification collector.
 */
internal suspend fun AppState.collectNotifications(client: MatrixClient, scope: CoroutineScope) {
    // This suspends while collecting. Events from before this call are not handed on.
    client.room.getTimelineEventsFromNowOn().collect(NotificationCollector(this, client, scope))
}
