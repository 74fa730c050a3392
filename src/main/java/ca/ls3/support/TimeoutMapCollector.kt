package ca.ls3.support

import de.connect2x.trixnity.client.store.TimelineEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

// Timeout-map collector: wait up to 4 s for the first event with content in a per-room timeline flow
// (falling back to plain .first()) and pass the event downstream.
class TimeoutMapCollector(
    private val collector: FlowCollector<TimelineEvent>,
) : FlowCollector<kotlinx.coroutines.flow.Flow<de.connect2x.trixnity.client.store.TimelineEvent>> {
    override suspend fun emit(value: kotlinx.coroutines.flow.Flow<de.connect2x.trixnity.client.store.TimelineEvent>) {
        // After 4000 ms with no event that has content, collect the flow again from the start and
        // take its first event, content or not. That call has no timeout and throws on an empty
        // flow.
        val result = withTimeoutOrNull(4000) { FirstWithContent(value)() } ?: value.first()
        collector.emit(result)
    }
}
