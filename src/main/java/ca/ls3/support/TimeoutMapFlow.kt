package ca.ls3.support

import de.connect2x.trixnity.client.store.TimelineEvent
import kotlinx.coroutines.flow.FlowCollector

// Timeout-map flow: maps each upstream timeline flow to one event through the TimeoutMapCollector.
class TimeoutMapFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<
        kotlinx.coroutines.flow.Flow<de.connect2x.trixnity.client.store.TimelineEvent>
    >,
) : kotlinx.coroutines.flow.Flow<de.connect2x.trixnity.client.store.TimelineEvent> {
    override suspend fun collect(collector: FlowCollector<TimelineEvent>) {
        // Inner flows are handled one at a time, in upstream order. Each can hold up the next for
        // at least 4 s.
        upstream.collect(TimeoutMapCollector(collector))
    }
}
