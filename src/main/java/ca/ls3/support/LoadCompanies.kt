package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.store.Room
import kotlinx.coroutines.coroutineScope

// Loads the company list for the given rooms.

internal suspend fun loadCompanies(client: MatrixClient, rooms: List<Room>): List<Company> = coroutineScope {
    // Exceptions from Session.companies reach the caller unchanged; nothing is caught here.
    Session.companies(client, rooms)
}
