package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce

// Debounces room updates and handles only the latest list, cancelling a pass still in progress.
internal suspend fun AppState.collectSignedInRooms(c: MatrixClient) {
    // Updates arriving less than 250 ms apart collapse into one handleRooms pass.
    Session.rooms(c).debounce(250).collectLatest { rooms -> handleRooms(c, rooms) }
}
