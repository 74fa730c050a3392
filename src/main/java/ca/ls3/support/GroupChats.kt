package ca.ls3.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.connect2x.trixnity.core.model.RoomId
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A company's in-app group chats: start one in a company, browse and join a
 * company's public groups, add people to a group, rename it, and leave.
 *
 * Everything here goes through the portal endpoints `/api/app/groups`.
 *
 * It takes the app state and a scope and keeps what a screen must hear about
 * in its own fields; the screen reads them.
 */
class GroupChats(
    private val app: AppState,
    private val scope: CoroutineScope,
) {
    /** The group rooms the signed-in user belongs to, keyed by room id. */
    var mine by mutableStateOf<Map<String, GroupInfo>>(emptyMap())

    /** The companies listed by the portal, each with the signed-in user's role. */
    var companies by mutableStateOf<List<GroupCompany>>(emptyList())

    /** The group flow open from the list, null when no sheet is up. */
    var pane by mutableStateOf<GroupPane?>(null)

    /** The company the open group flow acts on. */
    var paneCompany by mutableStateOf<Int?>(null)

    /** For [GroupPane.Add]: the group room the people are added to. */
    var paneRoom by mutableStateOf<String?>(null)

    /** Each company's people, keyed by company id. */
    val people = mutableStateMapOf<Int, List<GroupPerson>>()

    /** Each company's public groups, keyed by company id. */
    val browse = mutableStateMapOf<Int, List<PublicGroup>>()

    /** True while a group request is in flight. */
    var busy by mutableStateOf(false)

    /** The last error from a group flow, shown to the user. */
    var error by mutableStateOf<String?>(null)

    /** Form state for the new-group pane. */
    var draftName by mutableStateOf("")
    var draftVisibility by mutableStateOf("private")
    var draftPeople by mutableStateOf<List<GroupPerson>>(emptyList())

    /** The group a sub-group is being started in, if any. */
    var subFor by mutableStateOf<RoomId?>(null)

    /**
     * True when the new-group pane opened on the chat's own company and no
     * other company is offered.
     */
    var paneFixed by mutableStateOf(false)
        /**
         * Only openNew sets this.
         */
        private set

    /** Companies whose people have not loaded, so [refresh] retries them. */
    private val peopleFailed = mutableSetOf<Int>()

    /** Companies a group can be started in. */
    fun startable(): List<GroupCompany> = companies.filter { it.canStart }

    /** Whether [co] (a chat's company) is one a new group can be started in. */
    fun canStart(co: Company?): Boolean = companyOf(co?.spaceId?.full)?.canStart ?: false

    /** The group's facts for a room, null for rooms that are not groups. */
    fun info(room: RoomId?): GroupInfo? = room?.let { mine[it.full] }

    /** The parent group a room is a sub-group of, if any. */
    fun parentOf(room: RoomId?): GroupInfo? {
        val parent = info(room)?.parent ?: return null
        // parent holds a group id, not a room id, so the match is on id rather than on the map
        // key.
        return mine.values.firstOrNull { it.id == parent }
    }

    /** Whether a room is a sub-group of another. */
    fun isSub(room: RoomId?): Boolean = info(room)?.parent != null

    /**
     * Whether a sub-group can be made inside a group: only in a top-level
     * group whose company can start groups.
     */
    fun canAddSub(room: RoomId?): Boolean {
        val g = info(room) ?: return false
        // A company missing from the list counts as unable to start, so no sub-group is offered.
        return g.parent == null && companies.firstOrNull { it.id == g.company }?.canStart == true
    }

    /** The company whose space is [space]. */
    fun companyOf(space: String?): GroupCompany? = companies.firstOrNull { it.space == space }

    /**
     * Pull the groups and companies the signed-in user belongs to.
     * Best-effort: on failure the lists simply stay as they were.
     */
    fun refresh(): Job =
        scope.launch {
            runCatching { app.portal(HttpMethod.Get, "/api/app/groups/mine") }
                .onSuccess {
                    takeMine(it)
                    // Pull any people that failed earlier now that the portal is reachable.
                    peopleFailed.toList().forEach(::loadPeople)
                }
        }

    /** Read the mine/companies listing into the two lists. */
    internal fun takeMine(j: JsonObject) {
        // Entries without an id or room are skipped. Keying by room means a repeated room keeps
        // the last entry.
        mine =
            j.objs("groups").mapNotNull { o ->
                GroupInfo(
                    id = o.int("id") ?: return@mapNotNull null,
                    room = o.str("room") ?: return@mapNotNull null,
                    name = o.str("name") ?: "",
                    visibility = o.str("visibility") ?: "private",
                    company = o.int("company") ?: 0,
                    canManage = o.str("canManage") == "true",
                    parent = o.int("parent"),
                )
            }.associateBy { it.room }
        companies =
            j.objs("companies").mapNotNull { o ->
                GroupCompany(
                    id = o.int("id") ?: return@mapNotNull null,
                    space = o.str("space") ?: return@mapNotNull null,
                    name = o.str("name") ?: "",
                    role = o.str("role") ?: "guest",
                )
            }
    }

    /** Forget everything. */
    fun reset() {
        // Drafts and busy are left untouched; close clears the pane and error.
        mine = emptyMap()
        companies = emptyList()
        people.clear()
        peopleFailed.clear()
        browse.clear()
        subFor = null
        close()
    }

    /**
     * Open the new-group pane on the chat's company, or on the first company a
     * group can be started in.
     */
    fun openNew(co: Company?, ask: Boolean = false) {
        val own = companyOf(co?.spaceId?.full)?.takeIf { it.canStart }
        // Fixed only when the chat's own company can start groups and the caller did not ask for a
        // choice.
        paneFixed = own != null && !ask
        // With no startable company nothing opens, and the previous draft is left as it was.
        val company = own ?: startable().firstOrNull() ?: return
        draftName = ""
        draftVisibility = "private"
        draftPeople = emptyList()
        // Opens the pane before loading people, because loadPeople only reports an error while a
        // pane is open.
        open(GroupPane.New, company.id)
        loadPeople(company.id)
    }

    /** Open the browse pane and load the public groups of the companies it covers. */
    fun openBrowse(co: Company?) {
        val company = companyOf(co?.spaceId?.full)?.takeIf { it.canStart }
        // A null company makes browseTargets cover every startable company.
        open(GroupPane.Browse, company?.id)
        browseTargets().forEach { loadBrowse(it.id) }
    }

    /** Open the add-people pane for a group and load its company's people. */
    fun openAdd(room: RoomId) {
        val info = info(room) ?: return
        open(GroupPane.Add, info.company)
        // Set after open, which resets paneRoom to null.
        paneRoom = room.full
        draftPeople = emptyList()
        loadPeople(info.company)
    }

    /**
     * Every pane opens through here, so error and paneRoom never carry over from the previous
     * flow.
     */
    private fun open(p: GroupPane, company: Int?) {
        // Closes the other sheets so only one is up at a time.
        app.dmPickerOpen = false
        app.broadcastOpen = false
        error = null
        paneCompany = company
        paneRoom = null
        pane = p
    }

    /** The companies whose groups [openBrowse] should fetch. */
    fun browseTargets(): List<GroupCompany> =
        startable().filter { paneCompany == null || it.id == paneCompany }

    /** Step back one pane; false when the flow is already closed. */
    fun back(): Boolean {
        // There is only one pane level, so stepping back closes the whole flow.
        if (pane == null) return false
        close()
        return true
    }

    /** Close the group flow. */
    fun close() {
        pane = null
        error = null
    }

    /**
     * Load a company's people, so the add and start panes can list them, and
     * a failure is recorded so [refresh] can retry.
     */
    fun loadPeople(cid: Int): Job =
        scope.launch {
            runCatching { app.portal(HttpMethod.Get, "/api/app/groups/people?company=$cid") }
                .onSuccess { j ->
                    peopleFailed.remove(cid)
                    takePeople(cid, j)
                }.onFailure { e ->
                    peopleFailed.add(cid)
                    // 404/405 means this portal build does not serve people yet.
                    if (pane != null) {
                        // A failure with no message leaves error null.
                        error =
                            if ((e as? AppState.PortalError)?.status in setOf(404, 405)) {
                                "People cannot be added from the app yet."
                            } else {
                                e.message
                            }
                    }
                }
        }

    /** Read a company's people listing into state. */
    internal fun takePeople(cid: Int, j: JsonObject) {
        people[cid] =
            j.objs("people").mapNotNull { o ->
                GroupPerson(
                    id = o.int("id") ?: return@mapNotNull null,
                    name = o.str("name") ?: "",
                    mxid = o.str("mxid") ?: "",
                    role = o.str("role") ?: "member",
                )
            }
    }

    /** Load a company's public groups, for the browse pane. */
    fun loadBrowse(cid: Int): Job =
        scope.launch {
            runCatching { app.portal(HttpMethod.Get, "/api/app/groups/browse?company=$cid") }
                .onSuccess { j ->
                    browse[cid] =
                        j.objs("groups").mapNotNull { o ->
                            PublicGroup(
                                id = o.int("id") ?: return@mapNotNull null,
                                name = o.str("name") ?: "",
                                members = o.int("members") ?: 0,
                            )
                        }
                }.onFailure { e ->
                    // Only reported while a pane is open.
                    if (pane != null) error = e.message
                }
        }

    /**
     * Run one portal call, guarding against double-submits, and hand the reply
     * to [ok]. A failure is shown in [error].
     */
    private fun call(method: HttpMethod, path: String, body: JsonObject?, ok: suspend (JsonObject) -> Unit) {
        // A second call while one is in flight is dropped silently, with no error set, so a double
        // tap sends one request.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            runCatching { app.portal(method, path, body) }
                .onSuccess { ok(it) }
                .onFailure { error = it.message ?: "Something went wrong. Try again." }
            // Cleared after both success and failure, so a failed call does not lock later ones.
            busy = false
        }
    }

    /** Switch to a company's space and open one of its rooms. */
    private fun openRoom(roomId: String, company: Int?) {
        // Switches to the company's space first. An unknown company opens the room without
        // switching.
        companies.firstOrNull { it.id == company }?.let { co ->
            app.company(RoomId(co.space))?.let { app.openCompany = it.spaceId }
        }
        app.openFromList(RoomId(roomId))
    }

    /**
     * Start a group with the picked people, then open it. A warning is shown
     * when some of them could not be added.
     */
    fun create(cid: Int, name: String, visibility: String, ids: List<Int>) {
        val body =
            JsonObject(
                mapOf(
                    "company" to JsonPrimitive(cid),
                    "name" to JsonPrimitive(name.trim()),
                    "visibility" to JsonPrimitive(visibility),
                    "people" to JsonArray(ids.map { JsonPrimitive(it) }),
                ),
            )
        call(HttpMethod.Post, "/api/app/groups", body) { j ->
            close()
            // refresh runs in the background, so mine may not yet hold the new room when openRoom
            // runs.
            refresh()
            j.str("room")?.let { openRoom(it, cid) }
            // Compared as text, so a JSON true or the string "true" both trigger the warning.
            if (j.str("warnings") == "true") {
                app.sendError = "The group is made, but some people could not be added. Add them again from the group's info."
            }
        }
    }

    /** Start a sub-group inside a group, then open it. */
    fun createSub(parent: RoomId, name: String) {
        val g = info(parent) ?: return
        val body =
            JsonObject(
                mapOf(
                    "parent" to JsonPrimitive(g.id),
                    "name" to JsonPrimitive(name.trim()),
                ),
            )
        call(HttpMethod.Post, "/api/app/groups", body) { j ->
            subFor = null
            refresh()
            j.str("room")?.let { openRoom(it, g.company) }
        }
    }

    /**
     * Remove a sub-group, closing it if it is open, and drop it from the list.
     * Rooms that are not sub-groups are left alone.
     */
    fun removeSub(room: RoomId) {
        // Only sub-groups can be removed here; top-level groups are left to leave.
        val info = info(room)?.takeIf { it.parent != null } ?: return
        call(HttpMethod.Delete, "/api/app/groups/${info.id}", null) {
            if (app.openChannel == room) app.closeChannel()
            // Dropped locally at once so the list updates before refresh returns.
            mine = mine - room.full
            refresh()
        }
    }

    /** Join a public group, then open it. */
    fun join(cid: Int, g: PublicGroup) {
        call(HttpMethod.Post, "/api/app/groups/${g.id}/join", null) { j ->
            close()
            refresh()
            // Drops the joined group from that company's browse list so it is not offered again.
            // minus removes only the first equal element.
            browse[cid] = (browse[cid] ?: emptyList()) - g
            j.str("room")?.let { openRoom(it, cid) }
        }
    }

    /** Leave a group, closing it if it is open, and drop it from the list. */
    fun leave(room: RoomId) {
        val group = info(room) ?: return
        call(HttpMethod.Post, "/api/app/groups/${group.id}/leave", null) {
            // Closes the open chat before the room is dropped from mine, so the open chat does not
            // outlive its entry.
            if (app.openChannel == room) app.closeChannel()
            mine = mine - room.full
            refresh()
        }
    }

    /** Change a group's name, then call [done]. */
    fun rename(room: RoomId, name: String, done: () -> Unit) {
        val g = info(room) ?: return
        // The name is trimmed the same way as on create.
        val body = JsonObject(mapOf("name" to JsonPrimitive(name.trim())))
        call(HttpMethod.Put, "/api/app/groups/${g.id}", body) {
            done()
            refresh()
        }
    }

    /** Add people to a group the user can manage, then close the pane. */
    fun add(room: RoomId, ids: List<Int>) {
        val g = info(room) ?: return
        val body = JsonObject(mapOf("add" to JsonArray(ids.map { JsonPrimitive(it) })))
        call(HttpMethod.Put, "/api/app/groups/${g.id}", body) { j ->
            close()
            if (j.str("warnings") == "true") {
                app.sendError = "Some people could not be added. Try again in a minute."
            }
        }
    }

    /** Remove a person from a group. */
    fun remove(room: RoomId, person: GroupPerson) {
        val g = info(room) ?: return
        val body = JsonObject(mapOf("remove" to JsonArray(listOf(JsonPrimitive(person.id)))))
        // Nothing is refreshed afterwards; only a failure shows, through error.
        call(HttpMethod.Put, "/api/app/groups/${g.id}", body) { }
    }

    /**
     * content is the raw text, so a JSON true and the string "true" both read as "true", and a
     * number reads as its digits.
     */
    private fun JsonObject.str(k: String): String? = (get(k) as? JsonPrimitive)?.content

    /**
     * Accepts 12 and "12" alike; a fraction such as 1.5 or a value beyond Int's range gives null.
     */
    private fun JsonObject.int(k: String): Int? = (get(k) as? JsonPrimitive)?.content?.toIntOrNull()

    /**
     * A missing key or a non-array gives an empty list, and elements that are not objects are
     * dropped.
     */
    private fun JsonObject.objs(k: String): List<JsonObject> =
        (get(k) as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
}
