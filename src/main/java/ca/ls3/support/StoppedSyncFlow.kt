/*
 * Wraps a nullable sync-state flow so that collectors see only STOPPED states reported outside a
 * resync.
 */
package ca.ls3.support

import de.connect2x.trixnity.clientserverapi.client.SyncState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StoppedSyncFlow(
    private val source: Flow<SyncState?>,
    private val state: AppState,
) : Flow<SyncState> {
    override suspend fun collect(collector: FlowCollector<SyncState>) {
        // Each collect builds its own StoppedSyncCollector, but all of them read the same AppState
        // instance.
        source.collect(StoppedSyncCollector(collector, state))
    }
}
