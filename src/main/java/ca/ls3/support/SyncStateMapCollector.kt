package ca.ls3.support

import kotlinx.coroutines.flow.FlowCollector

// A sync state that gets through the filter never counts as logged out.
internal class SyncStateMapCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    /**
     * The value is ignored, and exactly one false is emitted for each upstream value.
     */
    override suspend fun emit(value: T) {
        collector.emit(false)
    }
}
