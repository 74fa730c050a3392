package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.core.model.RoomId
import kotlinx.coroutines.flow.FlowCollector

// Marks the emitted room as read while this client is still the active one.
internal class SignedInRoomReadCollector(
    private val state: AppState,
    private val c: MatrixClient,
) : FlowCollector<Pair<RoomId, *>?> {
    override suspend fun emit(value: Pair<RoomId, *>?) {
        // Checked on every emit, so a replaced client never marks rooms read in the newer session.
        if (state.client == c) {
            // A null value is skipped, and only the RoomId from the pair is used.
            if (value != null) state.markRead(value.first)
        }
    }
}
