package ca.ls3.support

import kotlinx.coroutines.flow.FlowCollector

/** Presents a downstream `List` collector with a `Set` emission. */
class RoomListMapCollector<T>(private val downstream: FlowCollector<List<T>>) : FlowCollector<Set<T>> {
    /**
     * The list takes the set's iteration order and cannot hold duplicates.
     */
    override suspend fun emit(value: Set<T>) = downstream.emit(value.toList())
}
