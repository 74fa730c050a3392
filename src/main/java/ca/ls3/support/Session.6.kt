package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.room
import de.connect2x.trixnity.client.store.Room
import de.connect2x.trixnity.client.store.type
import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.events.m.room.CreateEventContent
import de.connect2x.trixnity.core.model.events.m.room.Membership
import de.connect2x.trixnity.core.model.events.m.space.ChildEventContent
import de.connect2x.trixnity.core.model.events.m.space.ParentEventContent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

object Session {
    /** Loose rooms the last published pass held back because they had no group placement. */
    private var heldBack: Set<String> = emptySet()
    /** Pass counter: a pass only publishes when it started after the pass last
     *  published, so an older overlapping pass never overwrites a newer one. */
    private var heldRuns = 0L
    /**
     * This is the number of the pass whose result is in heldBack. Zero means nothing has been
     * published yet.
     */
    private var heldShown = 0L
    private val heldLock = Mutex()

    /**
     * Groups the joined rooms into one company per joined space: the space's
     * linked channels plus the loose rooms that name it as their m.space.parent.
     */
    suspend fun companies(c: MatrixClient, rooms: List<Room>): List<Company> {
        val joined = rooms.filter { it.membership == Membership.JOIN }
        val byId = joined.associateBy { it.roomId }
        val held = HashSet<String>()
        // The pass number is taken before any suspending work, so each overlapping call gets a
        // distinct, increasing number. It later decides whether this pass may publish its
        // held-back set.
        val run = heldLock.withLock {
            heldRuns += 1
            heldRuns
        }
        val spaces = joined.filter { it.type == CreateEventContent.RoomType.Space }.map { it.roomId.full }.toSet()
        // Children come from the local state; a space without any falls back to the server.
        val childrenOf = spaces.associateWith { s ->
            runCatching {
                c.room.getAllState(RoomId(s), ChildEventContent::class).first()
                    .mapValues { (_, ev) -> runCatching { ev.first()?.content }.getOrNull() }
            }.getOrDefault(emptyMap())
                .ifEmpty { serverChildren(c, RoomId(s)) }
        }
        // A child whose content could not be read counts as linked.
        val linked = childrenOf.values.flatMap { m -> m.filterValues { it == null || it.via.isNotEmpty() }.keys }.toSet()
        // Rooms no space links to are attached to a space through their own m.space.parent.
        val loose = joined.filter {
            // A room linked by any space is excluded here, even if another space names it as its
            // parent. The first parent that is a joined space wins.
            it.type != CreateEventContent.RoomType.Space &&
                it.type?.name !in SUPPORT_ROOM_TYPES &&
                it.roomId.full !in linked
        }.mapNotNull { r ->
            runCatching { c.room.getAllState(r.roomId, ParentEventContent::class).first().keys }
                .getOrDefault(emptySet())
                .firstOrNull { it in spaces }
                ?.let { parent -> parent to r }
        }
        return joined.filter { it.type == CreateEventContent.RoomType.Space }.map { space ->
            val children = childrenOf[space.roomId.full] ?: emptyMap()
            // This uses the same linked rule as above. Child spaces are dropped, so nested spaces
            // never appear as channels.
            val channels = children.filterValues { it == null || it.via.isNotEmpty() }.keys
                .mapNotNull { byId[RoomId(it)] }
                .filter { it.type != CreateEventContent.RoomType.Space }
                .map { r ->
                    Channel(r.roomId, displayName(r), r.lastRelevantEventTimestamp?.toEpochMilliseconds() ?: 0L, r.lastRelevantEventId)
                }
                .sortedWith(compareBy({ children[it.roomId.full]?.order }, { it.name }))
            if (channels.isEmpty() && children.isNotEmpty())
                println("[ls3] ${displayName(space)}: ${children.size} linked rooms, none in the joined list (${joined.size} joined)")
            val info = companyInfo(c, space.roomId)
            val sections = runCatching {
                // Missing or malformed JSON, or JSON that is not an object, falls back to an empty
                // map because runCatching also catches the cast failure.
                Json.parseToJsonElement(info["sections"] ?: "{}").let { (it as JsonObject).mapValues { it.value.jsonPrimitive.content } }
            }.getOrDefault(emptyMap())
            val locked = runCatching {
                (Json.parseToJsonElement(info["locked"] ?: "[]") as JsonArray).map { it.jsonPrimitive.content }.toSet()
            }.getOrDefault(emptySet())
            val kinds = groupKinds(c, channels.map { it.roomId } + loose.filter { it.first == space.roomId.full }.map { it.second.roomId })
            // Loose rooms without a group placement are held back, not shown.
            val groups = loose.filter { it.first == space.roomId.full }.mapNotNull { (_, r) ->
                placeGroup(kinds[r.roomId.full], false)?.let { vis ->
                    Channel(r.roomId, displayName(r), r.lastRelevantEventTimestamp?.toEpochMilliseconds() ?: 0L, r.lastRelevantEventId, group = vis)
                } ?: run {
                    held.add(r.roomId.full)
                    null
                }
            }
            // A linked channel with a non-empty group placement is shown as a group and loses its
            // section and lock. Loose groups follow all channels, sorted by group.
            val shown = channels.map { ch ->
                placeGroup(kinds[ch.roomId.full], true)?.takeIf { it.isNotEmpty() }?.let { ch.copy(group = it) }
                    ?: ch.copy(section = sections[ch.roomId.full] ?: "", locked = ch.roomId.full in locked)
            } + groups.sortedBy { it.group }
            Company(space.roomId.full,
                info["name"]?.takeIf(String::isNotBlank) ?: displayName(space),
                space.avatarUrl, status = info["status"] ?: "normal",
                note = info["note"] ?: "", color = info["color"] ?: "#D6E2FF", channels = shown,
                parentSpaceId = info["parent"] ?: "", parentName = info["parent_name"] ?: "",
                heading = info["heading"] == "true")
        }.let { providerOrder(it) }.also {
            // The held set is copied outside the lock so that the lock covers only the compare and
            // swap.
            val snap = held.toSet()
            // Publish only from a pass newer than the one last shown.
            heldLock.withLock {
                // If pass 3 has already published, pass 2 finishing later is dropped, so heldBack
                // never moves back to older data.
                if (run > heldShown) { heldShown = run; heldBack = snap }
            }
        }
    }
    suspend fun heldBack(): Set<String> = heldLock.withLock { heldBack }

}
