package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.events.UnknownEventContent
import de.connect2x.trixnity.core.model.events.m.space.ChildEventContent
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.jsonPrimitive

object Session {
    /** Server `m.space.child` answers keyed by space id, with the time they were fetched. */
    private val childLock = Mutex()
    private val childAsked = HashMap<String, Pair<TimeSource.Monotonic.ValueTimeMark, Map<String, ChildEventContent>>>()

    // Top-level companies in a fixed order, each followed by its own children sorted by title.
    fun providerOrder(list: List<Company>): List<Company> {
        val ids = list.map { it.spaceId.full }.toSet()
        // A company whose parent is not in the list is treated as top-level.
        val tops = list.filter { c -> c.parentId.isEmpty() || c.parentId !in ids }.sortedWith(
            compareBy<Company>(
                { if (it.type == COMPANY_PROVIDER_TYPE) 0 else 1 },
                { if (it.isOwn) 0 else 1 },
                { companyTitle(it).lowercase() },
            )
        )
        val out = ArrayList<Company>()
        for (top in tops) {
            // Only direct children of a top-level company are added after it.
            out += listOf(top) + list.filter { it.parentId == top.spaceId.full }.sortedBy { companyTitle(it).lowercase() }
        }
        return out
    }

    /**
     * The `m.space.child` events of a space, read from the server and cached for a minute.
     * Gives up after five seconds and then yields an empty map.
     */
    private suspend fun serverChildren(c: MatrixClient, spaceId: RoomId): Map<String, ChildEventContent> {
        // The lock guards only the map read and write, not the fetch, so two callers may fetch the
        // same space at once; the later write wins.
        childLock.withLock { childAsked[spaceId.full] }?.let { (at, map) ->
            if (at.elapsedNow() < Duration.parse("60s")) return map
        }
        val got = withTimeoutOrNull(5_000) { c.api.room.getState(spaceId) }?.getOrNull()
            ?.mapNotNull { ev ->
                val content = ev.content as? ChildEventContent ?: return@mapNotNull null
                // Keyed by state key, which for `m.space.child` is the child room id.
                ev.stateKey to content
            }
            ?.toMap() ?: emptyMap()
        if (got.isNotEmpty()) {
            println("[ls3] ${spaceId.full}: no channel links in the local cache, ${got.size} from the server")
        }
        // The empty result of a timeout or failed request is cached too, so that space is not
        // asked again for a minute.
        childLock.withLock { childAsked[spaceId.full] = TimeSource.Monotonic.markNow() to got }
        return got
    }

    /** Company card state. UnknownEventContent is returned by SDK for non-standard events. */
    private suspend fun companyInfo(c: MatrixClient, spaceId: RoomId): Map<String, String> {
        // A missing event or a failed request also yields an empty map.
        return runCatching {
            val s = (c.api.room.getStateEventContent("ca.ls3.company", spaceId)
                .getOrThrow() as? UnknownEventContent)?.raw
            // A non-primitive value makes jsonPrimitive throw, so runCatching turns the whole card
            // into an empty map.
            s?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap()
        }.getOrDefault(emptyMap())
    }

}
