package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.store.RoomOutboxMessage
import de.connect2x.trixnity.client.store.TimelineEvent
import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.events.ClientEvent
import kotlinx.coroutines.delay

// Render a channel's live timeline: map events to messages, merge pending outbox sends,
// mark read, and follow a pending jump target.
internal suspend fun AppState.handleChannelEvents(
  pair: Pair<List<TimelineEvent>, List<RoomOutboxMessage<*>>>,
  client: MatrixClient,
  id: RoomId,
) {
  val (events, out) = pair
  var real = events.mapNotNull { toMessage(client, id, it) }
  // A message counts as edited only when the edit came from its own sender.
  real = real.map { m ->
    if (edits[m.id] == m.sender) m.copy(edited = true) else m
  }
  // A send is pending while its transaction id hasn't echoed back on an event.
  val echoed =
    events
      .mapNotNull {
        (it.event as? ClientEvent.RoomEvent.MessageEvent)?.unsigned?.transactionId
      }
      .toSet()
  // Re-key a picture stored under the transaction id to the event id once the echo arrives.
  for (te in events) {
    val tx =
      (te.event as? ClientEvent.RoomEvent.MessageEvent)?.unsigned?.transactionId
        ?: continue
    val bytes = pictures["tx-$tx"] ?: continue
    // An existing entry under the event id is kept, and the tx entry is never removed here.
    if (pictures[te.event.id.full] == null) putPicture(te.event.id.full, bytes)
  }
  val pending = out.filterNot { it.transactionId in echoed }
  // Pending sends are listed ahead of the real messages.
  messages = sending(client, pending, real) + real
  // Only a full page implies older history may remain.
  moreHistory = events.size >= pageSize.value
  if (chatVisible(id)) markRead(id)
  // Follow a pending jump: page older history until the target loads, bounded so a missing
  // target can't page forever.
  val target = jumpTo ?: return
  if (messages.any { it.id == target }) return
  // Stops after 60 older-history loads, checked before each further load.
  if (jumpPages >= 60) {
    lostJump()
    return
  }
  if (moreHistory) {
    jumpPages++
    loadOlder()
  } else {
    // No older history left: give the target a while to arrive, then drop the jump.
    delay(20000L)
    // The jump is dropped after the wait even if the target arrived meanwhile.
    lostJump()
  }
}
