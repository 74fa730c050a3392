/*
 * Adapts a sync-state flow into a Boolean flow in which every received state becomes false.
 */
package ca.ls3.support

import de.connect2x.trixnity.clientserverapi.client.SyncState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SyncStateMapFlow(
    private val flow: Flow<SyncState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // An empty source flow yields no Boolean at all.
        flow.collect(SyncStateMapCollector(collector))
    }
}
