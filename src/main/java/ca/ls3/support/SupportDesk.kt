package ca.ls3.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.connect2x.trixnity.core.model.RoomId
import kotlinx.serialization.json.contentOrNull
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The support team's inbox over the existing portal endpoints. */
class SupportDesk(private val app: AppState, private val scope: CoroutineScope) {
    /** Whether the side panel is open; remembered in deskpanel.txt. */
    var sidePanel by mutableStateOf(Platform.readText("deskpanel.txt")?.trim() == "open")

    fun toggleSidePanel() {
        sidePanel = !sidePanel
        // Written on every toggle. Any file text other than "open" reads as closed.
        Platform.writeText("deskpanel.txt", if (sidePanel) "open" else "closed")
    }

    var allowed by mutableStateOf(false)
    var wanting by mutableStateOf(0)
    /** The roster - filtered by `query` - that backs the inbox list. */
    var sessions by mutableStateOf<List<SupportSession>>(emptyList())

    /** Filter chip: "all", "ai", "mine", "wants_person". */
    var filter by mutableStateOf("all")
    /** Search box text, sent to the portal as `q`. */
    var query by mutableStateOf("")

    var openId by mutableStateOf<Int?>(null)
    var detail by mutableStateOf<SupportDetail?>(null)
    var panelOpen by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    private var loadJob: Job? = null
    private var soon: Job? = null

    /** ids wanting a person on the last check; null until the first one. */
    private var wanted: Set<Int>? = null

    /** Every session, regardless of the search query. */
    internal var everyHome by mutableStateOf<List<SupportSession>>(emptyList())

    /** A confirmation the portal asks for before binding a customer account. */
    var asking by mutableStateOf<AssignAsk?>(null)

    /** The open session's change reviews, the edit in progress and the last
     *  error, each keyed by id. */
    var reviews by mutableStateOf<Pair<Int, List<SupportReview>>?>(null)
    var reviewForm by mutableStateOf<Pair<Int, String>?>(null)
    var reviewError by mutableStateOf<Pair<Int, String>?>(null)
    private var reviewsJob: Job? = null

    /** Review ids whose approve failed with a retryable answer, mapped to
     *  their welcome-email choice; approving them again sends `retry`. */
    var approveRetry by mutableStateOf<Map<Int, Boolean>>(emptyMap())

    /** Drop all desk state and stop background refreshes. */
    fun reset() {
        // Pending loads are cancelled before clearing so they cannot refill the lists.
        soon?.cancel(); loadJob?.cancel()
        sessions = emptyList(); everyHome = emptyList()
        // Clearing `wanted` makes the next first check silent again.
        allowed = false; wanting = 0; wanted = null
        query = ""; filter = "all"; openId = null; detail = null; panelOpen = false
        asking = null
        reviews = null; reviewForm = null; reviewError = null
        approveRetry = emptyMap()
    }

    /** Is this room one of the sessions the desk tracks? */
    fun isSessionRoom(room: RoomId) = everyHome.any { it.room == room }

    /** Notifications apply to sessions waiting on a person or already
     *  staffed. */
    fun notifies(room: RoomId) = everyHome.firstOrNull { it.room == room }
        ?.let { waits(it) || it.status == "staff" } == true

    /** Waiting on a person, or carrying a change review. */
    fun waits(s: SupportSession) =
        (s.status == "wants_person" || s.review.isNotEmpty())

    fun session(id: Int?) = everyHome.firstOrNull { it.id == id }

    /** The tracked session behind a room, if any. */
    fun homeIn(room: RoomId): SupportSession? =
        everyHome.firstOrNull { it.room == room }

    /** More activity than was read, and not the room on screen. */
    fun unread(s: SupportSession) =
        (waits(s) || s.status == "staff") &&
            app.lastRead[s.room]?.let { (app.roomActivity[s.room] ?: 0L) > it && !app.chatVisible(s.room) } == true

    /**
     * This counts over every session, ignoring the search query.
     */
    fun waitingCount() = everyHome.count { waits(it) || unread(it) }

    /** Is this room a relayed session? */
    fun isRelay(room: RoomId) = everyHome.any { it.room == room && it.relay }

    /**
     * This counts over the query-filtered roster only.
     */
    fun count(status: String) = sessions.count { it.status == status }
    /**
     * An unrecognised filter shows the whole roster.
     */
    fun shown() = when (filter) {
        "ai" -> sessions.filter { it.status == filter }
        "mine" -> sessions.filter { it.mine }
        "wants_person" -> sessions.filter(::waits)
        else -> sessions
    }

    fun refresh() {
        // Cancelling the earlier load keeps a slower, older answer from overwriting a newer
        // roster.
        loadJob?.cancel()
        // The query is captured now, so edits during the request don't change which list is
        // fetched.
        val q = query.trim()
        loadJob = scope.launch {
            runCatching {
                val all = app.portal(HttpMethod.Get, "/api/app/support/sessions")
                // with a query, fetch the filtered list as its own set;
                // unfiltered, `sessions` and `everyHome` are the same list.
                val shown = if (q.isEmpty()) all
                    else app.portal(HttpMethod.Get, "/api/app/support/sessions?q=" + encode(q))
                all to shown
            }.onSuccess { (all, shown) ->
                allowed = b(all, "allowed")
                // A missing count reads as 0.
                wanting = i(all, "wanting") ?: 0
                // Entries that are not objects are skipped.
                everyHome = a(all, "sessions").mapNotNull { it as? JsonObject }.map(::parseSession)
                // Identity holds only when no query was sent, so the parsed roster is reused
                // rather than parsed twice.
                sessions = if (shown === all) everyHome
                    else a(shown, "sessions").mapNotNull { it as? JsonObject }.map(::parseSession)
                // notify only for sessions that newly want a person
                val waitingNow = everyHome.filter(::waits)
                // On the first check after start or reset, `wanted` is null, so sessions already
                // waiting raise no notification. Later checks notify only for ids missing from the
                // previous set.
                wanted?.let { prev -> waitingNow.filter { it.id !in prev }.forEach { answering -> app.notifyWantsPerson(answering) } }
                wanted = waitingNow.map { it.id }.toSet()
                // record each session room's known activity as seen
                everyHome.forEach { s ->
                    app.roomActivity[s.room]?.let { at ->
                        if (at > 0 || app.initialSynced) app.seenRoom(s.room, at)
                    }
                }
            }
        }
    }

    /** A delayed refresh, coalesced while one is already pending. */
    fun refreshSoon() {
        // Calls made while a delayed refresh is pending are dropped, so a burst within 2 s yields
        // one refresh.
        if (soon?.isActive == true) return
        soon = scope.launch { delay(2_000); refresh() }
    }

    /** Debounced search: refreshes only if the query is unchanged after
     *  300 ms. */
    fun search(q: String) {
        query = q
        // Each keystroke starts its own delayed check. Typing "a" then "ab" within 300 ms makes
        // the "a" check see "ab" and skip, so only one refresh runs.
        scope.launch { delay(300); if (query == q) refresh() }
    }

    fun open(s: SupportSession) {
        openId = s.id; panelOpen = false; error = null
        asking = null
        reviewForm = null; reviewError = null
        if (detail?.session?.id != s.id) detail = null   // same session: keep the panel
        // The comparison is true when no reviews are loaded or they belong to another session.
        // Reviews for the same session stay on screen until the reload replaces them.
        if (reviews?.let { (id, _) -> id != s.id } != false) reviews = null
        app.openChannel(s.room)
        loadDetail(s.id); loadReviews(s.id)
    }

    fun close() {
        openId = null; detail = null; panelOpen = false
        asking = null
        reviews = null; reviewForm = null; reviewError = null
        app.closeChannel()
    }

    fun loadDetail(id: Int): Job = scope.launch {
        runCatching { app.portal(HttpMethod.Get, "/api/app/support/sessions/$id") }
            .onSuccess {
                // A late answer for a session no longer open is dropped.
                if (openId == id) {
                    o(it, "session")?.let(::parseSession)?.let { ses ->
                        detail = SupportDetail(
                            ses,
                            o(it, "home")?.let(::parseHome),
                            a(it, "requests").mapNotNull { r -> r as? JsonObject }.map { q ->
                                SupportRequest(
                                    i(q, "n") ?: 0,
                                    s(q, "title"),
                                    s(q, "status") == "open",
                                    s(q, "solved_by"),
                                )
                            },
                            o(it, "customer")?.let { c ->
                                SupportCustomer(
                                    name = s(c, "name"),
                                    account = s(c, "account_number"),
                                    street = s(c, "street"),
                                    city = s(c, "city"),
                                    status = s(c, "status"),
                                    others = i(c, "others") ?: 0,
                                    source = s(c, "source"),
                                    unit = s(c, "unit"),
                                    building = s(c, "building"),
                                    phone = s(c, "phone"),
                                    email = s(c, "email"),
                                    services = a(c, "services").mapNotNull { e ->
                                        (e as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
                                    },
                                    openTickets = i(c, "open_tickets") ?: 0,
                                    // only an https link is kept
                                    link = s(c, "crm_link")
                                        .takeIf { it.startsWith("https://") }.orEmpty(),
                                    note = s(c, "note"),
                                    spare = b(c, "spare"),
                                    billing = o(c, "billing")?.takeIf { it.isNotEmpty() }?.let { bill ->
                                        SupportBilling(
                                            nextBillDate = if (b(bill, "bill_pending"))
                                                "Being prepared" else s(bill, "next_bill_date"),
                                            monthly = (bill["monthly_with_tax"] as? JsonPrimitive)?.content?.toDoubleOrNull(),
                                            balance = (bill["balance"] as? JsonPrimitive)?.content?.toDoubleOrNull(),
                                            pastDue = (bill["past_due"] as? JsonPrimitive)?.content?.toDoubleOrNull(),
                                            nextDueDate = s(bill, "next_due_date"),
                                            autopay = b(bill, "autopay"),
                                            cycle = s(bill, "cycle"),
                                        )
                                    },
                                )
                            },
                        )
                    }
                }
            }
            .onFailure { error = it.message }
    }

    /** Run a mutation, then refresh both the roster and the open panel. */
    private fun act(id: Int, path: String, body: JsonObject? = null) {
        // A second mutation while one is running is dropped, not queued.
        if (busy) return
        busy = true; error = null
        scope.launch {
            runCatching { app.portal(HttpMethod.Post, "/api/app/support/sessions/$id$path", body) }
                .onFailure { error = it.message }
            // `busy` clears before the reload, and the roster and panel reload even after a
            // failure.
            busy = false
            refresh(); loadDetail(id)
        }
    }

    fun takeOver(id: Int) = act(id, "/mode", buildJsonObject { put("mode", "staff") })
    fun handBack(id: Int) = act(id, "/mode", buildJsonObject { put("mode", "ai") })
    /**
     * Same request as handBack, mode "ai".
     */
    fun markHandled(id: Int) = handBack(id)

    /** Mark every unread session room read. */
    fun markAllRead() {
        everyHome.filter { unread(it) }.forEach { app.markRead(it.room) }
    }

    fun solve(id: Int, n: Int) = act(id, "/requests/$n/solve")

    fun assign(id: Int, account: String, confirm: Boolean = false) {
        if (busy) return
        busy = true; error = null
        scope.launch {
            runCatching {
                // `confirm` is sent only when true.
                app.portal(HttpMethod.Post, "/api/app/support/sessions/$id/customer",
                    buildJsonObject { put("account", account); if (confirm) put("confirm", true) })
            }.onSuccess { r ->
                asking = o(r, "confirm")?.let { c ->
                    AssignAsk(id, account, s(c, "account"), s(c, "name"), b(c, "new"))
                }
                // a confirmed bind may answer with another session: follow it
                // while the old one is still open
                if (confirm) o(r, "session")?.let(::parseSession)?.let { kept ->
                    if (kept.id != id && openId == id) open(kept)
                }
            }.onFailure {
                error = it.message
                // A failed bind clears any pending confirmation.
                asking = null
            }
            busy = false
            // Only a confirmed bind reloads. An unconfirmed one leaves the `asking` prompt for the
            // user. The detail reloads for whatever session is open now, which may be the one
            // followed.
            if (confirm) { refresh(); openId?.let { loadDetail(it) } }
        }
    }

    /** The open session's change reviews; null and empty both mean none. */
    fun reviewsOf(sid: Int): List<SupportReview> =
        reviews?.takeIf { (id, _) -> id == sid }?.second.orEmpty()

    /** Fetch the reviews for `sid`, kept only while that session is open. */
    fun loadReviews(sid: Int) {
        reviewsJob?.cancel()
        reviewsJob = scope.launch {
            runCatching { app.portal(HttpMethod.Get, "/api/app/support/sessions/$sid/reviews") }
                .onSuccess {
                    // Reviews for a session that is no longer open are discarded. Entries with ids
                    // that are not positive are left out.
                    if (openId == sid) reviews = sid to a(it, "reviews")
                        .mapNotNull { r -> r as? JsonObject }
                        .map(::parseReview)
                        .filter { r -> r.id > 0 }
                }
                // A failed read for the open session says so, rather than reading as no reviews.
                .onFailure { if (openId == sid && it !is CancellationException) error = it.message }
        }
    }

    private fun reviewAct(r: SupportReview, verb: String, body: JsonObject) {
        // With no session open nothing is sent. `sid` is fixed now, so the reloads target the
        // session open when the action began.
        val sid = openId ?: return
        if (busy) return
        busy = true; reviewError = null
        scope.launch {
            runCatching {
                app.portal(HttpMethod.Post, "/api/app/support/reviews/${r.id}/$verb", body)
            }.onSuccess {
                reviewForm = null
                // A successful approve clears the pending retry for this review.
                if (verb == "approve") approveRetry -= r.id
                // show the decision now; the reload confirms it
                reviews = reviews?.takeIf { (id, _) -> id == sid }?.let { (id, list) ->
                    id to list.map { x ->
                        if (x.id == r.id && verb != "change")
                            // A verb absent from DECIDED leaves the status as it was. "change"
                            // never alters it here.
                            x.copy(status = DECIDED[verb] ?: x.status) else x
                    }
                }
            }.onFailure { e ->
                val msg = e.message ?: "Try again."
                if (verb == "approve") {
                    // Only a PortalError carries a status. Any other failure shows its message and
                    // sets no retry.
                    val status = (e as? AppState.PortalError)?.status
                    // a 409 or 502 whose message asks to retry: the next
                    // approve sends the retry flag
                    if (status in setOf(409, 502)) {
                        val lower = msg.lowercase()
                        if (lower.contains("retry") || lower.contains("approve again")) {
                            // The welcome-email choice is kept for the retry. A missing or
                            // non-boolean value reads as false.
                            approveRetry += r.id to (body["welcome_email"] as? JsonPrimitive)?.content.toBoolean()
                            reviewError = r.id to "The CRM may already have this change. Approve again to check."
                        } else reviewError = r.id to msg
                    } else reviewError = r.id to msg
                } else reviewError = r.id to msg
            }
            busy = false
            // Reviews, roster and detail reload after both success and failure.
            loadReviews(sid); refresh(); loadDetail(sid)
        }
    }

    fun approve(r: SupportReview, welcome: Boolean) =
        reviewAct(r, "approve", buildJsonObject {
            put("welcome_email", welcome)
            // `retry` is sent only for ids whose last approve failed with a retryable answer.
            if (r.id in approveRetry) put("retry", true)
        })

    fun reject(r: SupportReview, message: String) =
        reviewAct(r, "reject", buildJsonObject { if (message.isNotBlank()) put("message", message) })

    /** `addons` null leaves the queued set untouched; a list replaces it. */
    fun change(r: SupportReview, instruction: String, unit: String, addons: List<String>?) =
        reviewAct(r, "change", buildJsonObject {
            if (instruction.isNotBlank()) put("instruction", instruction)
            if (unit.isNotBlank()) put("unit", unit)
            // An empty list is sent as [] and clears the queued set. Null omits the key.
            if (addons != null) put("addons", JsonArray(addons.map { JsonPrimitive(it) }))
        })

    /** Percent-encodes a query value, keeping ASCII letters, digits and "-._~". */
    private fun encode(s: String): String = buildString {
        s.encodeToByteArray().forEach { byte ->
            val c = byte.toInt().toChar()
            // Kotlin's && binds tighter than ||, so a byte is kept when it is an ASCII letter or
            // digit, or one of "-._~". UTF-8 continuation and lead bytes are negative, and their
            // toChar can land on a non-ASCII letter, so the sign check forces them to be escaped.
            // For example, "é" (C3 A9) becomes "%C3%A9" and a space becomes "%20".
            if (c.isLetterOrDigit() && byte >= 0 || c in "-._~") append(c)
            else append("%" + (byte.toInt() and 0xff).toString(16).uppercase().padStart(2, '0'))
        }
    }
}

/** The status a review takes when the reviewer decides it. */
private val DECIDED = mapOf("approve" to "approved", "reject" to "rejected")

// Readers of the portal's answers: a missing or mistyped value reads as "", null, false or empty.
private fun s(o: JsonObject, k: String): String = (o[k] as? JsonPrimitive)?.contentOrNull ?: ""
private fun i(o: JsonObject, k: String): Int? = (o[k] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
private fun b(o: JsonObject, k: String): Boolean = (o[k] as? JsonPrimitive)?.contentOrNull == "true"
private fun a(o: JsonObject, k: String): JsonArray = o[k] as? JsonArray ?: JsonArray(emptyList())
private fun o(o: JsonObject, k: String): JsonObject? = o[k] as? JsonObject
private fun strings(o: JsonObject, k: String) = a(o, k).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
private fun pairs(o: JsonObject, k: String) =
    a(o, k).mapNotNull { it as? JsonObject }.map { s(it, "label") to s(it, "value") }
private fun addons(o: JsonObject, k: String) = a(o, k).mapNotNull { it as? JsonObject }.map {
    ReviewAddon(s(it, "key"), s(it, "name"), (it["monthly"] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull(),
        strings(it, "channels"), strings(it, "packs"))
}

/** One roster entry; times are epoch milliseconds. */
private fun parseSession(j: JsonObject) = SupportSession(
    id = i(j, "id") ?: 0,
    room = RoomId(s(j, "room")),
    provider = s(j, "provider"),
    label = s(j, "label"),
    name = s(j, "name"),
    serial = s(j, "serial"),
    mac = s(j, "mac"),
    city = s(j, "city"),
    region = s(j, "region"),
    status = s(j, "status"),
    assigned = (j["assigned"] as? JsonPrimitive)?.contentOrNull,
    mine = b(j, "mine"),
    updated = (j["updated"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0L,
    since = (j["since"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0L,
    openRequest = o(j, "open_request")?.let { r -> (i(r, "n") ?: 0) to s(r, "title") },
    relay = b(j, "relay"),
    account = s(j, "account"),
    assignable = b(j, "assignable"),
    review = s(j, "review"),
)

/** The customer's device at home, with its units and the problems seen. */
private fun parseHome(j: JsonObject) = SupportHome(
    serial = s(j, "serial"),
    mac = s(j, "mac"),
    firmware = s(j, "firmware"),
    online = b(j, "online"),
    latencyMs = i(j, "latency_ms"),
    city = s(j, "city"),
    region = s(j, "region"),
    units = a(j, "units").mapNotNull { it as? JsonObject }.map { u ->
        SupportUnit(s(u, "name"), s(u, "role"), b(u, "online"), i(u, "link_rssi"), i(u, "clients"),
            (u["backhaul"] as? JsonPrimitive)?.contentOrNull)
    },
    problems = strings(j, "problems"),
)

/** A change review; an entry without an id reads as id 0 and is left out by the caller. */
private fun parseReview(j: JsonObject) = SupportReview(
    id = i(j, "id") ?: 0,
    kind = s(j, "kind"),
    status = s(j, "status"),
    created = s(j, "created"),
    title = s(j, "title"),
    typed = pairs(j, "typed"),
    facility = s(j, "facility"),
    facilityAddress = s(j, "facility_address"),
    unit = s(j, "unit"),
    flags = strings(j, "flags"),
    add = addons(j, "add"),
    remove = addons(j, "remove"),
    monthly = (j["monthly"] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull(),
    billedTo = s(j, "billed_to"),
    change = addons(j, "change"),
    contact = pairs(j, "contact"),
    available = addons(j, "available"),
    instruction = s(j, "instruction"),
    reviewer = s(j, "reviewer"),
)
