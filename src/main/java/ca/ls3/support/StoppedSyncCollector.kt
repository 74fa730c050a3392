/*
 * Passes a sync state downstream only when it is STOPPED and the shared AppState is not resyncing.
 */
package ca.ls3.support

import de.connect2x.trixnity.clientserverapi.client.SyncState

import kotlinx.coroutines.flow.FlowCollector

class StoppedSyncCollector(
    private val downstream: FlowCollector<SyncState>,
    private val state: AppState,
) : FlowCollector<SyncState?> {
    override suspend fun emit(value: SyncState?) {
        // resyncing is read at each emission, so a STOPPED that arrives during a resync is
        // dropped, not deferred.
        if (value == SyncState.STOPPED && state.resyncing.not()) {
            downstream.emit(value)
        }
    }
}
