/*
 * Keeps AppState.favourites and AppState.muted, which are sets of full room id strings, in line
 * with each room's tag account data. watch starts one collector per room inside coroutineScope. It
 * therefore suspends until every collection ends, and cancelling it stops them all.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.room
import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.events.m.TagEventContent
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Watches the tag account data of every given room and keeps
// AppState.favourites and AppState.muted in sync with it.
class FavouriteRoomWatcher(private val client: MatrixClient, private val appState: AppState) {
    suspend fun watch(rooms: Set<RoomId>) {
        coroutineScope {
            for (roomId in rooms) {
                launch {
                    client.room.getAccountData(roomId, TagEventContent::class)
                        .collect { event ->
                            val tags = event?.tags.orEmpty().keys
                            // A null event or absent tags yields no keys, which removes the room
                            // from both sets. Only tag names are compared; tag details are
                            // ignored.
                            val isFavourite = tags.any { it.name == FAVOURITE_TAG }
                            appState.favourites =
                                if (isFavourite) appState.favourites + roomId.full
                                else appState.favourites - roomId.full

                            // Muting is read from the same event, so one update sets both flags
                            // for the room.
                            val isMuted = tags.any { it.name == MUTED_TAG }
                            appState.muted =
                                if (isMuted) appState.muted + roomId.full
                                else appState.muted - roomId.full
                        }
                }
            }
        }
    }
}
