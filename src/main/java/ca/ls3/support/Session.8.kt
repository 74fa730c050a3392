package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.core.ErrorResponse
import de.connect2x.trixnity.core.MatrixServerException
import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.events.UnknownEventContent
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

object Session {
    /**
     * groupKind is only read or written while holding this lock.
     */
    private val groupKindLock = Mutex()
    private val groupKind by lazy { HashMap<String, String>() }
    private val dmCompanies = HashMap<String, String>()

    // Returns the known kind of each room, looking up the rooms that are not cached yet.
    private suspend fun groupKinds(c: MatrixClient, rooms: List<RoomId>): Map<String, String> {
        // Only uncached rooms are fetched, each concurrently below.
        val todo = groupKindLock.withLock { rooms.filter { !groupKind.containsKey(it.full) } }
        var learned = false
        try {
            coroutineScope {
                todo.map { room ->
                    async {
                        val result = c.api.room.getStateEventContent("ca.ls3.group", room)
                        val raw = (result.getOrNull() as? UnknownEventContent)?.raw
                        // A null kind means a failure other than a missing marker; it is not
                        // cached, so that room is looked up again next call.
                        kindFrom(raw, noMarker(result.exceptionOrNull()))?.let { kind ->
                            groupKindLock.withLock { groupKind[room.full] = kind }
                            learned = true
                        }
                    }
                }.awaitAll()
            }
        } finally {
            if (todo.isNotEmpty()) {
                // Runs even when the lookup was cancelled.
                withContext(NonCancellable) { learned }
            }
        }
        // Only rooms with a cached kind appear, so failed lookups are absent from the map.
        return groupKindLock.withLock {
            rooms.mapNotNull { room ->
                val r = room.full
                groupKind[r]?.let { r to it }
            }.toMap()
        }
    }

    // "public" or "private" from the raw content; "" when there is no content and it was not found.
    internal fun kindFrom(raw: JsonObject?, notFound: Boolean): String? =
        raw?.let {
            (it["visibility"] as? JsonPrimitive)?.content?.takeIf { v -> v == "public" || v == "private" }
                ?: "private"
        } ?: if (notFound) "" else null

    /**
     * True only for a server NotFound error response; null or other errors give false.
     */
    internal fun noMarker(e: Throwable?): Boolean =
        (e as? MatrixServerException)?.errorResponse is ErrorResponse.NotFound

    /**
     * Linked with kind null or "" gives ""; unlinked gives null for either.
     */
    internal fun placeGroup(kind: String?, linked: Boolean): String? =
        if (linked) kind?.takeIf { it.isNotEmpty() } ?: ""
        else kind?.takeIf { it.isNotEmpty() }

    private suspend fun dmCompany(c: MatrixClient, room: RoomId): String {
        dmCompanies[room.full]?.let { return it }
        val result = c.api.room.getStateEventContent("ca.ls3.dm", room)
        val content = result.getOrNull()
        // Content without a "company" field is cached as "".
        val found = if (content != null) {
            (content as? UnknownEventContent)?.raw?.get("company")?.jsonPrimitive?.content ?: ""
        } else {
            // Only a missing marker is cached; other failures are tried again next time.
            if ((result.exceptionOrNull() as? MatrixServerException)?.statusCode != HttpStatusCode.NotFound) return ""
            ""
        }
        dmCompanies[room.full] = found
        return found
    }
}
