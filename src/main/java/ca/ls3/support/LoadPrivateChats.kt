package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.store.Room
import kotlinx.coroutines.coroutineScope

// Loads the private chats for the given rooms and companies.

internal suspend fun loadPrivateChats(client: MatrixClient, rooms: List<Room>, companies: List<Company>): Pair<Company?, List<DmRequest>> = coroutineScope {
    // coroutineScope returns only after every child launched within it completes; a child failure
    // rethrows here.
    Session.privateChats(client, rooms, companies)
}
