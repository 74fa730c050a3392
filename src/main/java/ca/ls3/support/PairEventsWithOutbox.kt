/*
 * Bundles timeline events and outbox messages into the Pair that handleChannelEvents destructures
 * as events and out.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.store.RoomOutboxMessage
import de.connect2x.trixnity.client.store.TimelineEvent

internal fun pairEventsWithOutbox(
  events: List<TimelineEvent>,
  out: List<RoomOutboxMessage<*>>,
): Pair<List<TimelineEvent>, List<RoomOutboxMessage<*>>> = events to out
