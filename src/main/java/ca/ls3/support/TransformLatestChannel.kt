/*
 * Merges per-message outbox flows into one flow of lists that re-emits whenever any source
 * changes.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.store.RoomOutboxMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<List<RoomOutboxMessage<*>>>.transformLatestChannel(
  flows: List<Flow<RoomOutboxMessage<*>>>
) {
  emitAll(
    if (flows.isEmpty()) {
      // With no flows, one empty list is emitted so collectors still get a value.
      flowOf(emptyList())
    } else {
      combine(flows) { it.toList() }
    }
  )
}
