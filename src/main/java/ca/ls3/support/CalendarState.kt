package ca.ls3.support

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.json.JsonObject
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class CalendarState(private val app: AppState) {
  // --- calendars ----------------------------------------------------------------------------

  // My calendars.
  var mine by mutableStateOf<List<CalCalendar>>(emptyList())
    private set
  // Calendars other people have shared, by owner.
  var shared by mutableStateOf<List<SharedOwner>>(emptyList())
    private set
  // Grants made from this account.
  var sharedByMe by mutableStateOf<List<CalShare>>(emptyList())
    private set

  var events by mutableStateOf<List<CalEvent>>(emptyList())
    private set

  // Events from the calendars people have shared with you.
  var sharedEvents by mutableStateOf<List<CalEvent>>(emptyList())
    private set

  var loadedFrom by mutableStateOf("")
    private set
  var loadedTo by mutableStateOf("")
    private set

  var error by mutableStateOf<String?>(null)

  var sharedTab by mutableStateOf(false)

  // The saved view, if it is still a known one.
  var view by mutableStateOf(
    Platform.readText(VIEW_FILE)?.trim()?.takeIf { it in CAL_VIEWS } ?: "agenda"
  )
    private set

  fun pickView(v: String) {
    // An unknown view is dropped without changing or saving anything, so the file only ever
    // receives a known view.
    if (v in CAL_VIEWS) {
      view = v
      Platform.writeText(VIEW_FILE, v)
    }
  }

  var anchor by mutableStateOf("")

  var monthPick by mutableStateOf("")

  var todayTaps by mutableStateOf(0)

  var open by mutableStateOf<CalEvent?>(null)

  var editing by mutableStateOf<Pair<EventDraft, CalEvent>?>(null)

  /**
   * A plain field, not Compose state: assigning it does not trigger recomposition.
   */
  var form: EditorForm? = null

  var settings by mutableStateOf(false)

  var connections by mutableStateOf<List<CalConnection>>(emptyList())
    private set

  var syncWarnings by mutableStateOf<List<CalConnection>>(emptyList())
    private set

  var relinkAsk by mutableStateOf<String?>(null)

  private val syncLater = HashMap<Int, Long>()
  private val syncNotified = HashSet<String>()
  private val syncSeen = HashMap<Int, Long>()

  var linking by mutableStateOf<String?>(null)
    private set
  var linkUntil: Long = 0L
    private set
  private var linkBefore: Map<Int, String> = emptyMap()
  private var linkAuto = false

  var myList by mutableStateOf(LazyListState())
    private set

  var sharedList by mutableStateOf(LazyListState())
    private set

  private var hiddenState by mutableStateOf(loadHidden())

  private val lock = Mutex()

  private var forUser: String = ""

  /**
   * Also plain, so a composable reading it will not see later changes.
   */
  var gen: Int = 0

  // The running reminder loop, if any.
  private var reminderJob: Job? = null
  private var lastReminderLoad = 0L
  private var reminderLoadedFor = ""
  private var reminderFails = 0
  private var reminderNextTry = 0L
  private var firedCache: List<String>? = null

  var remindersOn by mutableStateOf(true)

  var alarms by mutableStateOf<List<CalEvent>>(emptyList())
    private set

  var alarmLead by mutableStateOf(ALARM_LEAD_DEFAULT)
    private set

  var alarmSound by mutableStateOf(true)
    private set

  private var answers: MutableMap<String, AlarmAnswer>? = null
  private val pending = HashMap<String, AlarmAnswer>()
  private val since = HashMap<String, Long>()

  // Saved alarm settings, one key=value per line.
  init {
    Platform.readText(ALARM_CFG_FILE)?.lines()?.forEach { l ->
      val (k, v) = l.split('=', limit = 2).let { it[0].trim() to it.getOrElse(1) { "" }.trim() }
      // A lead that is not a number or not in ALARM_LEADS is ignored, and the default of 10 stays.
      if (k == "lead") v.toIntOrNull()?.takeIf { it in ALARM_LEADS }?.let { alarmLead = it }
      // Sound stays on unless the saved value is exactly "off", so an empty or unknown value turns
      // it on.
      if (k == "sound") alarmSound = v != "off"
    }
  }

  private var lastRing = 0L
  private var lastPull = 0L
  private var lastPush = 0L

  private var test: CalEvent? = null

  // The saved time zone, "" when none was chosen.
  var zone by mutableStateOf(
    (Platform.readText(ZONE_FILE)?.trim() ?: "").also { CalendarDates.chosen = it }
  )
    private set

  var zonePicker by mutableStateOf(false)

  private val tones = HashMap<Int, ShortArray>()


    fun stepBack(fromTab: Boolean = false): Boolean = when {
        // With fromTab set, an open editor is left alone and the back
        // goes no further.
        editing != null -> { if (fromTab) false else { editing = null; true } }
        open != null -> { open = null; true }
        settings -> { settings = false; true }
        else -> false
    }

    var hiddenPeople: Set<Int>
        get() = hiddenState
        set(v) {
            hiddenState = v
            // Newly hidden owners drop out at once; removing an id does not bring back events
            // already filtered out.
            sharedEvents = sharedEvents.filter { it.owner !in v }
            // Stored sorted and comma-joined, so {7, 3} is written as "3,7".
            Platform.writeText(HIDDEN_FILE, v.sorted().joinToString(","))
        }

    fun shows(owner: Int) = owner !in hiddenState

    private fun loadHidden(): Set<Int> {
        val raw = Platform.readText(HIDDEN_FILE) ?: return emptySet()
        // Blank or non-numeric entries are skipped, so "3, x,7" loads as {3, 7}.
        return raw.split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()
    }

    fun reset() {
        // Bumping gen sets this reset apart from whatever ran under the previous count.
        gen++
        mine = emptyList()
        shared = emptyList()
        sharedByMe = emptyList()
        events = emptyList()
        sharedEvents = emptyList()
        loadedFrom = ""
        loadedTo = ""
        anchor = ""
        error = null
        open = null
        editing = null
        form = null
        settings = false
        sharedTab = false
        connections = emptyList()
        linking = null
        linkBefore = emptyMap()
        // Reminders are cleared before the list is emptied, since their keys come from it;
        // runCatching keeps one failure from stopping the reset.
        syncWarnings.forEach { runCatching { Platform.clearReminder(syncKey(it)) } }
        syncWarnings = emptyList()
        relinkAsk = null
        syncLater.clear()
        syncNotified.clear()
        syncSeen.clear()
        // New list states so scroll positions don't carry over.
        myList = LazyListState()
        sharedList = LazyListState()
        forUser = ""
        reminderLoadedFor = ""
        lastReminderLoad = 0L
        reminderFails = 0
        reminderNextTry = 0L
        alarms = emptyList()
        pending.clear()
        since.clear()
        test = null
        lastPull = 0L
    }

    // Call the calendar endpoints through the AppState portal; anything
    // that isn't already a PortalError becomes one.

    private suspend fun call(method: HttpMethod, path: String, body: JsonObject? = null): JsonObject =
        try {
            app.portal(method, "$CAL$path", body)
        } catch (e: CancellationException) {
            // Rethrown first so a cancelled coroutine stays cancelled instead of being reported as
            // a failed connection.
            throw e
        } catch (e: AppState.PortalError) {
            // A PortalError passes through with its own message; it must be caught before the
            // general Exception case below.
            throw e
        } catch (e: Exception) {
            throw AppState.PortalError("Couldn't reach Acme Help. Try again.")
        }

    // Fetch the events of a range, one call per window, keeping each
    // occurrence once.
    private suspend fun fetch(from: String, to: String, owner: Int? = null): List<CalEvent> {
        val out = mutableListOf<CalEvent>()
        for ((f, t) in windows(from, to)) {
            // The zone is encoded because names like "America/Toronto" contain a slash.
            val tz = CalendarDates.zone().encodeURLParameter()
            val own = if (owner != null) "&owner=$owner" else ""
            val payload = call(HttpMethod.Get, "/events?from=$f&to=$t&tz=$tz$own")
            out += rows(payload, "events").mapNotNull { eventOf(it) }
        }
        // An event can come back from more than one window, so rows are kept once per id and
        // occurrence; different occurrences of one recurring event share an id and stay separate.
        return out.distinctBy { it.id to it.occ }
    }


    /** Events of every shared owner that is currently shown, over [from]..[to]. */
    private suspend fun fetchShared(from: String, to: String): List<CalEvent> =
        shared.map { it.owner }.filter(::shows).flatMap { fetch(from, to, it) }

    /** Load own, shared and shared-out calendars, unless generation [g] is stale by then. */
    private suspend fun loadCalendars(g: Int) {
        // A stale response is discarded before any list is replaced.
        val j = call(HttpMethod.Get, "/calendars").takeIf { g == gen } ?: return
        mine = j.rows("mine").mapNotNull(::calendarOf); shared = j.rows("shared").mapNotNull(::sharedOwnerOf)
        sharedByMe = j.rows("sharedByMe").mapNotNull(::shareOf)
    }

    /** Load the calendar list + both event sets over [from]..[to], dropping the result if the generation
     *  changed meanwhile. */
    private suspend fun reload(from: String, to: String) {
        // This runs before gen is captured, so the load below belongs to the new user.
        if (forUser != app.userId) { reset(); forUser = app.userId }
        val g = gen
        // Any failure stops the reload and keeps the previous events, and a stale load never sets
        // error.
        try { loadCalendars(g) } catch (e: AppState.PortalError) { if (g == gen) error = e.message; return }
        val mineNow = try { fetch(from, to) } catch (e: AppState.PortalError) { if (g == gen) error = e.message; return }
        val theirs = try { fetchShared(from, to) } catch (e: AppState.PortalError) { if (g == gen) error = e.message; return }
        // Checked once before any write, so events, sharedEvents and the loaded range always come
        // from the same load and are never partly replaced.
        if (g != gen) return
        events = mineNow
        sharedEvents = theirs
        loadedFrom = from
        loadedTo = to
        error = null
    }

    /** Reload from today through 13 days on. Reloads the calendar list. */
    suspend fun refresh() = lock.withLock {
        val today = CalendarDates.today()
        // Today plus 13 days gives a 14-day range, counting both ends.
        reload(today, addDays(today, 13))
    }

    /** Reload over the range kept from the loaded one, relative to today. */
    suspend fun refreshKeeping() = lock.withLock {
        val (from, to) = keptRange(loadedFrom, loadedTo, CalendarDates.today())
        reload(from, to)
    }


    suspend fun ensureLoaded(from: String, to: String) {
        lock.withLock {
            if (loadedTo.isEmpty()) return // initial window not loaded yet
            val today = CalendarDates.today()
            // Dates are compared as strings here, so they must sort chronologically as text.
            val f = maxOf(from, addDays(today, -REACH_DAYS))
            val t = minOf(to,  addDays(today, REACH_DAYS))
            val g = gen
            try {
                // The tail and the head are merged separately, so if the head fetch fails, the
                // extended tail stays loaded.
                if (t > loadedTo) { val a = addDays(loadedTo, 1); val more = fetch(a, t); val shared = fetchShared(a, t); if (g != gen) return
                    // Duplicates are dropped by id and occurrence, keeping whichever copy is
                    // listed first.
                    events = (events + more).distinctBy { it.id to it.occ }
                    sharedEvents = (sharedEvents + shared).distinctBy { it.id to it.occ }
                    loadedTo = t }
                if (f < loadedFrom) { val b = addDays(loadedFrom, -1); val more = fetch(f, b); val shared = fetchShared(f, b); if (g != gen) return
                    events = (more + events).distinctBy { it.id to it.occ }
                    sharedEvents = (shared + sharedEvents).distinctBy { it.id to it.occ }
                    loadedFrom = f }
                error = null
            } catch (e: AppState.PortalError) {
                // A failure from a superseded load is ignored so it cannot overwrite the current
                // error.
                if (g == gen) error = e.message
            }
        }
    }


    /** Extend the upper bound (Load more). Windows are kept within ±2 years. */
    suspend fun loadMore() {
        // Holding the lock across both fetches stops two calls from extending from the same bound.
        lock.withLock {
            val limit = addDays(CalendarDates.today(), REACH_DAYS)
            if (loadedTo.isEmpty() || loadedTo >= limit) return
            val g = gen
            val nf = addDays(loadedTo, 1)
            // The step is 14 days past the bound, capped at the limit: a bound at day 100 fetches
            // days 101 to 114.
            val nt = minOf(addDays(loadedTo, MORE_DAYS), limit)
            try {
                val more = fetch(nf, nt); val moreShared = fetchShared(nf, nt)
                // gen may change while the fetch suspends; stale results and their errors are then
                // dropped.
                if (g != gen) return
                // distinctBy keeps the first copy, so already loaded entries win on overlap.
                events = (events + more).distinctBy { it.id to it.occ }
                sharedEvents = (sharedEvents + moreShared).distinctBy { it.id to it.occ }
                loadedTo = nt
            } catch (e: AppState.PortalError) { if (g == gen) error = e.message }
        }
    }

    /** Extend the lower bound (prepend earlier weeks). */
    suspend fun loadEarlier() {
        lock.withLock {
            val limit = addDays(CalendarDates.today(), -REACH_DAYS)
            if (loadedFrom.isEmpty() || loadedFrom <= limit) return
            val g = gen
            val nt = addDays(loadedFrom, -1); val nf = maxOf(addDays(loadedFrom, -MORE_DAYS), limit)
            try {
                val more = fetch(nf, nt); val moreShared = fetchShared(nf, nt)
                if (g != gen) return
                events = (more + events).distinctBy { it.id to it.occ }           // prepend
                sharedEvents = (moreShared + sharedEvents).distinctBy { it.id to it.occ }
                loadedFrom = nf
            } catch (e: AppState.PortalError) { if (g == gen) error = e.message }
        }
    }

    /** Refresh only the shared events of the loaded window. */
    suspend fun loadShared() {
        lock.withLock {
            if (loadedTo.isEmpty()) return
            val g = gen
            try {
                val theirs = fetchShared(loadedFrom, loadedTo)
                if (g != gen) return
                // Replaced rather than merged, so shared events removed upstream disappear.
                sharedEvents = theirs
                error = null
            } catch (e: AppState.PortalError) { if (g == gen) error = e.message }
        }
    }


    // Persist; honour the chosen tz.
    suspend fun save(ev: EventDraft, scope: String = "all") {
        // The same zone converts the times and is sent as "tz", so both always agree.
        val tz = sendZone(ev.tz)
        val body = buildJsonObject {
            put("calendar", ev.calendar); put("title", ev.title)
            put("start", saveInTz(ev, tz, ev.start)); put("end", saveInTz(ev, tz, ev.end))
            put("allDay", ev.allDay); put("tz", tz)
            put("location", ev.location); put("notes", ev.notes)
            put("rrule", ev.rrule)
            // A missing reminder is sent as explicit JSON null rather than omitted.
            put("reminder", ev.reminder?.let { JsonPrimitive(it) } ?: JsonNull)
        }
        val id = ev.id
        // No id means a new event, created by POST.
        if (id == null) {
            call(HttpMethod.Post, "/events", body)
        } else {
            call(HttpMethod.Put, "/events/$id?scope=$scope${occ(ev.occ)}", body)
        }
        refreshKeeping()
    }

    suspend fun delete(ev: CalEvent, scope: String) {
        call(HttpMethod.Delete, "/events/${ev.id}?scope=$scope${occ(ev.occ)}")
        refreshKeeping()
    }

    /**
     * Appended with "&" because the path already carries "?scope="; an empty occurrence adds
     * nothing.
     */
    private fun occ(o: String) = if (o.isEmpty()) "" else "&occ=" + o.encodeURLParameter()

    // ---- sharing ----

    suspend fun share(viewer: Int, calendars: List<Int>, level: String, stop: List<Int> = emptyList()) {
        try {
            calendars.forEach { cal ->
                call(HttpMethod.Post, "/shares", buildJsonObject {
                    put("viewer", viewer); put("calendar", cal); put("level", level)
                })
            }
            stop.forEach { id ->
                try {
                    call(HttpMethod.Delete, "/shares/$id")
                } catch (e: AppState.PortalError) {
                    // A share that is already gone counts as stopped; any other error still aborts
                    // the remaining deletions.
                    if (e.status != 404) throw e
                }
            }
        } finally {
            // Reload even when a call fails partway, so calendars reflect the shares already
            // created or removed.
            reloadCalendars()
        }
    }

    suspend fun setLevel(shareId: Int, level: String) {
        call(HttpMethod.Put, "/shares/$shareId", buildJsonObject { put("level", level) })
        reloadCalendars()
    }


    // Delete a share, then reload the calendars.
    suspend fun unshare(shareId: Int) {
        call(HttpMethod.Delete, "/shares/$shareId")
        reloadCalendars()
    }

    private suspend fun reloadCalendars(): Unit = lock.withLock {
        // The result is applied only if gen still equals this captured value, so a response that
        // lands after gen has moved on is dropped.
        val g = gen
        try {
            loadCalendars(g)
            if (g == gen) error = null
        } catch (e: AppState.PortalError) {
            if (g == gen) error = e.message
        }
    }

    // People as id→name pairs.
    suspend fun people(): List<Pair<Int, String>> {
        val o = call(HttpMethod.Get, "/people")
        // Rows without an id are skipped; a missing name becomes "".
        return rows(o, "people").mapNotNull { p -> int(p, "id")?.let { it to (str(p, "name") ?: "") } }
    }

    // Rename a calendar / change its colour / toggle visibility. Then refresh.
    suspend fun updateCalendar(c: CalCalendar) {
        val body = buildJsonObject {
            put("name", c.name); put("color", c.color); put("visible", c.visible)
        }
        call(HttpMethod.Put, "/calendars/${c.id}", body)
        refreshKeeping()
    }

    suspend fun loadConnections(quiet: Boolean = false): Boolean {
        if (app.phase != Phase.SignedIn) return false
        val g = gen
        try {
            val o = call(HttpMethod.Get, "/connections")
            val conns = rows(o, "connections").mapNotNull { connectionOf(it) }
            // Same gen check: a stale response neither replaces the connections nor runs the sync
            // check, and the call reports false.
            if (g == gen) { connections = conns; checkSync() }
            return g == gen
        } catch (e: AppState.PortalError) {
            if (g == gen) { if (!quiet) error = e.message }
            return false
        }
    }

    // Updates the sync warnings, and notifies once when a connection newly stops syncing.
    private fun checkSync() {
        val now = Platform.now()
        // putIfAbsent keeps the first-seen time across reloads.
        for (c in connections) syncSeen.putIfAbsent(c.id, now)
        val warn = syncProblems(connections, now, syncLater, syncSeen)
        // A warning that went away: clear its system notification.
        for (c in syncWarnings) if (warn.none { it.id == c.id }) runCatching { Platform.clearReminder(syncKey(c)) }
        // Keys whose connection no longer has that status are dropped, so a later return to it
        // notifies again.
        syncNotified.removeAll { key -> connections.none { "${it.id}:${it.status}" == key } }    // state changed → a future failure notifies again
        syncWarnings = warn
        for (c in warn) {
            val key = "${c.id}:${c.status}"
            // add returns false for an id:status key already present, so each failure state
            // notifies once, not on every reload.
            if (syncNotified.add(key)) runCatching { Platform.notifyReminder("Calendar not syncing", syncProblemText(c), false, syncKey(c)) }
        }
    }

    // "Later": snooze this one problem for 4h, drop its warning and clear its reminder.
    fun syncLater(c: CalConnection) {
        // SYNC_LATER_MS is 14,400,000 ms, which is four hours.
        syncLater[c.id] = Platform.now() + SYNC_LATER_MS
        syncWarnings = syncWarnings.filter { it.id != c.id }
        runCatching { Platform.clearReminder(syncKey(c)) }
    }

    // "Fix": close the open event, open settings, and if the connection needs signing in, ask to relink it.
    fun syncFix(c: CalConnection) {
        open = null
        settings = true
        if (c.status == "signin") relinkAsk = c.provider
    }


    /**
     * Begin linking: ask the portal for the provider's sign-in URL and open it.
     * A 409 from the portal means calendar linking is not set up on the server.
     */
    suspend fun startLink(provider: String) {
        val b = try {
            call(HttpMethod.Post, "/link", buildJsonObject { put("provider", provider) })
        } catch (e: AppState.PortalError) {
            // Only a 409 gets a friendlier message, still with status 409; every other error is
            // rethrown unchanged.
            if (e.status == 409) {
                throw AppState.PortalError(
                    "Calendar linking is not set up yet. Ask your Acme contact.", 409)
            }
            throw e
        }
        val url = b.str("url")
            ?: throw AppState.PortalError("Couldn't start the sign-in. Try again.")
        // Connections are reloaded before the snapshot below, so linkBefore holds current statuses
        // and a change after sign-in can be told apart.
        linkAuto = loadConnections()
        linkBefore = connections.associate { it.id to it.status }
        linking = provider
        // LINK_WAIT_MS is the two-minute deadline.
        linkUntil = Platform.now() + LINK_WAIT_MS
        Platform.openUrl(url)
    }

    /**
     * While a link is pending and the user is signed in, re-read the connections and
     * finish the link once it has landed for the same provider.
     */
    suspend fun checkLink() {
        val p = linking ?: return
        // Links are checked only while signed in; the pending state is kept otherwise.
        if (app.phase != Phase.SignedIn) return
        loadConnections()
        // linking can change while loadConnections suspends, so a link cancelled or restarted
        // meanwhile is not finished here; without linkAuto it is left for an explicit finishLink.
        if (linking != p || !linkAuto || !linkLanded(linkBefore, connections, p)) return
        finishLink()
    }

    /** Clear the pending link, then refresh and reload connections even if the caller
     *  is cancelled. */
    suspend fun finishLink() {
        // Cleared before the non-cancellable block so checkLink stops at once, even while the
        // refresh is still running.
        linking = null
        withContext(NonCancellable) {
            refreshKeeping()
            loadConnections()
        }
    }

    /** Drop the pending link without checking. */
    fun cancelLink() {
        linking = null
    }

    /** Delete a connection on the portal, then drop it, its calendars and their events
     *  locally before refreshing. A failed delete throws before anything local changes. */
    suspend fun removeConnection(id: Int) {
        // The delete runs first; if it throws, no local list has changed.
        call(HttpMethod.Delete, "/connections/$id")
        connections = connections.filter { it.id != id }
        // Calendar ids are collected before mine is filtered, because afterwards their connection
        // link is gone and their events could not be matched.
        val idSet = mine.filter { it.connection == id }.mapTo(HashSet()) { it.id }
        mine = mine.filterNot { it.id in idSet }
        events = events.filterNot { it.calendar in idSet }
        refreshKeeping()
    }

    /**
     * Replace the loaded state with the given sample data.
     */
    fun showSample(
        mine: List<CalCalendar>,
        shared: List<SharedOwner>,
        events: List<CalEvent>,
        sharedEvents: List<CalEvent>,
        loadedTo: String,
        sharedByMe: List<CalShare> = emptyList(),
        loadedFrom: String = CalendarDates.today(),
        connections: List<CalConnection> = emptyList(),
        linking: String? = null,
    ) {
        this.mine = mine
        this.shared = shared
        this.events = events
        this.sharedEvents = sharedEvents
        this.loadedTo = loadedTo
        this.sharedByMe = sharedByMe
        this.loadedFrom = loadedFrom
        this.connections = connections
        this.linking = linking
        // Same two-minute deadline as startLink; 0 when no link is pending.
        this.linkUntil = if (linking != null) Platform.now() + LINK_WAIT_MS else 0L
        this.linkBefore = connections.associate { it.id to it.status }
        syncWarnings = syncProblems(connections, Platform.now(), emptyMap())
        // Marks the sample as belonging to the current account.
        forUser = app.userId
        error = null
    }


    /** Switch the display zone to [tz] and save it on the device. The loaded events, the open
     *  event and any edit are dropped so they load again in the new zone.
     *  @return false if [tz] already is the zone, else true. */
    fun takeZone(tz: String): Boolean {
        if (tz == zone) return false
        zone = tz
        CalendarDates.chosen = tz
        Platform.writeText(ZONE_FILE, tz)
        // Stored times read differently in the new zone, so everything loaded is dropped.
        gen++
        events = emptyList()
        sharedEvents = emptyList()
        open = null
        editing = null
        form = null
        return true
    }

    /** Save [tz] on the profile, then apply it here and reload if it changed. Portal errors
     *  pass through; any other failure is reported as a [AppState.PortalError]. */
    suspend fun chooseZone(tz: String) {
        // The profile is saved first, so a failed call leaves the local zone and loaded events
        // untouched.
        try { app.portal(HttpMethod.Put, "/api/app/profile/tz", buildJsonObject { put("tz", tz) }) }
        catch (e: CancellationException) { throw e }
        catch (e: AppState.PortalError) {
            throw e
        }
        catch (e: Exception) { throw AppState.PortalError("Couldn't reach Acme Desk. Try again.") }
        // Reload only when the zone really changed; takeZone returns false for the current zone.
        if (takeZone(tz)) refreshKeeping()
    }

    /** Go back to the device's own time zone. */
    fun forgetZone() { takeZone("") }

    // ── Reminder settings ────

    /** Set how far ahead a reminder fires, if [minutes] is one of [ALARM_LEADS], and save it. */
    fun chooseAlarmLead(minutes: Int) {
        // A value outside the list changes and saves nothing.
        if (minutes !in ALARM_LEADS) return
        alarmLead = minutes
        saveAlarmCfg()
    }

    /** Turn reminder sound on or off and save the setting. */
    fun chooseAlarmSound(on: Boolean) { alarmSound = on; saveAlarmCfg() }

    /** Save the reminder lead and sound settings on the device. */
    private fun saveAlarmCfg() {
        // Written as, for example, "lead=15\nsound=on".
        Platform.writeText(ALARM_CFG_FILE, "lead=" + alarmLead + "\nsound=" + if (alarmSound) "on" else "off")
    }

    // ── Reminder test ─────────────────────────────

    /** Make a test event that starts one reminder lead from now, clear any earlier answer
     *  for it and run the alarm pass so its reminder shows. */
    fun testAlarm() {
        // With a 10-minute lead the event starts 600,000 ms from now and ends 30 minutes after its
        // start.
        val start = CalendarDates.nowLocal(Platform.now() + alarmLead * 60_000L)
        val t = CalEvent(0, null, 0, "", "#DB39BE", 0, "", "own", "Test reminder", "", "",
            start, CalendarDates.nowLocal(Platform.now() + (alarmLead + 30) * 60_000L),
            false, start, "", alarmLead)
        test = t
        // Forgetting this key lets the test count as a new reminder.
        since.remove(reminderKey(t))
        // Drop a leftover answer for the test so its reminder shows again.
        answersMap().remove(reminderKey(t))
        // A failing alarm pass doesn't stop the test event from being set.
        runCatching { alarmPass() }
    }

    /** Show [list] as the current reminders. */
    fun showSampleAlarms(list: List<CalEvent>) {
        alarms = list
    }

    /** Milliseconds from [nowMs] to the local time [local] (its first 16 characters). */
    fun msUntil(local: String, nowMs: Long = Platform.now()): Long =
        CalendarDates.msUntil(local.take(16), nowMs)

    /** Snooze the reminder on [e]; [snoozeUntil] picks the time from [minutes] and the
     *  event's start. */
    suspend fun snooze(e: CalEvent, minutes: Int?) =
        answer(e, AlarmAnswer("snoozed", snoozeUntil(minutes, Platform.now(), Platform.now() + msUntil(e.start)), Platform.now()))

    /** Dismiss the reminder on [e]. */
    suspend fun dismiss(e: CalEvent) = answer(e, AlarmAnswer("dismissed", 0, Platform.now()))

    /** Open [url] and dismiss the reminder on [e]. */
    suspend fun join(e: CalEvent, url: String) { Platform.openUrl(url); dismiss(e) }

    /** Record answer [a] for the reminder on [e] locally, remove its card and alert, and send
     *  it to the server unless [e] is the test event (id <= 0). */
    private suspend fun answer(e: CalEvent, a: AlarmAnswer) {
        val key = reminderKey(e)
        val map = answersMap()
        // Merged with any earlier answer rather than replaced outright.
        map[key] = mergeAnswer(map[key], a)
        saveAnswers()
        since.remove(key)
        // The answered reminder's card goes away.
        alarms = (alarms.filterNot { reminderKey(it) == key })
        // Clear the device's alert for it as well.
        Platform.clearReminder(key)
        // The test event is never sent; a snooze keeps it, and only a dismiss clears it.
        if (e.id <= 0) { if (a.state == "dismissed") test = null; return }
        // Present, since the key was set above.
        pending[key] = map.getValue(key)
        push(key)
    }

    /** Send the pending answer for [key], if any. It stays pending on failure, except on
     *  client errors other than 408 and 429, which drop it. */
    private suspend fun push(key: String) {
        val a = pending[key] ?: return
        try {
            call(
                HttpMethod.Post,
                "/alarms",
                buildJsonObject {
                    put("key", key)
                    put("state", a.state)
                    put("until", a.until)
                },
            )
            // A newer answer for the same key may have been queued while the post was in flight;
            // only the answer that was sent is removed, so the newer one stays pending.
            if (pending[key] == a) pending.remove(key)
        } catch (e: AppState.PortalError) {
            // 408 (timeout) and 429 (too many requests) can succeed later, so those answers stay
            // pending.
            if (e.status in 400..499 && e.status != 408 && e.status != 429) {
                pending.remove(key)
            }
        }
    }

    /** Send the pending answers, then fetch the alarm answers from the server and merge them
     *  into the local ones. A failed fetch is ignored, and a zone change during the pull
     *  discards its result. */
    private suspend fun pullAnswers() {
        // Set before any call, so a failed fetch still counts as a pull.
        lastPull = Platform.now()
        // The generation is taken before any call suspends, so a zone change made while these
        // calls run is detected below.
        val g = gen
        // The keys are copied first because push removes entries from pending during the loop.
        for (k in pending.keys.toList()) push(k)
        val alarmRows = try {
            rows(call(HttpMethod.Get, "/alarms"), "alarms")
        } catch (e: AppState.PortalError) {
            return
        }
        if (g != gen) return
        val all = answersMap()
        var changed = false
        for (row in alarmRows) {
            val key = str(row, "key") ?: continue
            // Rows with any other state are skipped.
            val state = str(row, "state")?.takeIf { it == "snoozed" || it == "dismissed" } ?: continue
            // A missing or non-numeric until becomes 0.
            val until = (row["until"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L
            val merged = mergeAnswer(all[key], AlarmAnswer(state, until, Platform.now()))
            // Skip rows that leave the local answer as it was.
            if (merged.state == all[key]?.state && merged.until == all[key]?.until) continue
            all[key] = merged
            since.remove(key)
            changed = true
        }
        if (changed) {
            saveAnswers()
            alarmPass()
        }
    }

    /** The reminder answers, read from the device on first use. */
    private fun answersMap(): MutableMap<String, AlarmAnswer> =
        answers ?: parseAnswers(Platform.readText(ALARMS_FILE), Platform.now()).toMutableMap().also { answers = it }


    private fun saveAnswers() {
        val all = answersMap()
        all.entries.removeAll { it.value.expired(Platform.now()) }
        // Expired answers are dropped, and keys starting with "0@" are never written to the file.
        Platform.writeText(ALARMS_FILE, answersText(all.filterKeys { !it.startsWith("0@") }))
    }

    fun startReminders(scope: CoroutineScope) {
        if (reminderJob?.isActive == true) return
        reminderJob = scope.launch {
            while (true) {
                try {
                    remindersTick()
                } catch (e: CancellationException) {
                    // ensureActive rethrows only when this loop itself is cancelled; a
                    // cancellation raised inside a tick is treated like any other failed tick.
                    currentCoroutineContext().ensureActive()
                } catch (e: Exception) {
                    // a failed tick is simply retried on the next one
                }
                delay(ALARM_TICK_MS)
            }
        }
    }

    private fun mayRun(): Boolean =
        remindersMayRun(remindersOn, app.phase == Phase.SignedIn, app.userId, forUser)

    private suspend fun remindersTick() {
        if (!remindersOn || app.phase != Phase.SignedIn) {
            clearAlarms()
            clearSync()
            return
        }
        if (reminderLoadDue(app.userId, reminderLoadedFor, Platform.now() - lastReminderLoad) &&
            Platform.now() >= reminderNextTry
        ) {
            reloadForReminders()
            if (error == null) pullAnswers()
        }
        if (!mayRun()) {
            clearAlarms()
            return
        }
        val open = alarms.map(::reminderKey).toSet()
        val hasLive = alarms.any { it.id > 0 }
        // a due event that has no open alarm yet asks for a fresh load
        var missing = due().any { !open.contains(reminderKey(it)) && it.id > 0 }
        if (missing) {
            reloadForReminders()
            // The reload suspends, so the run conditions are checked again before using its
            // result.
            if (!mayRun()) {
                clearAlarms()
                return
            }
            missing = due().any { !open.contains(reminderKey(it)) && it.id > 0 }
        }
        val now = Platform.now()
        if (alarmPullDue(now - lastPull, Platform.appShown(), hasLive, missing, hasLive && ringComing(now))) {
            pullAnswers()
        } else if (pending.isNotEmpty() && now - lastPush >= 3000L) {
            lastPush = now
            // Iterates over a copy of the keys, so pending may change during the pushes.
            for (k in pending.keys.toList()) {
                push(k)
            }
        }
        // Re-checked because the pull or push above suspends, and sign-in state or user may change
        // meanwhile.
        if (!mayRun()) {
            clearAlarms()
            return
        }
        alarmPass()
    }

    private fun ringComing(now: Long): Boolean {
        if (alarms.isNotEmpty() && alarmSound) {
            // The level grows with the age of the oldest open alarm; with no start times that age
            // is 0.
            if (ringDue(now - lastRing, alarmLevel(now - (since.values.minOrNull() ?: now)))) {
                return true
            }
        }
        return false
    }

    private fun clearSync() {
        if (syncWarnings.isEmpty()) return
        for (c in syncWarnings) {
            // runCatching lets one failed clear not stop the rest.
            runCatching { Platform.clearReminder(syncKey(c)) }
        }
        syncWarnings = emptyList()
        relinkAsk = null
    }

    private fun clearAlarms() {
        if (alarms.isNotEmpty()) alarms = emptyList()
        since.clear()
    }

    private fun due(): List<CalEvent> =
        dueAlarms(events + listOfNotNull(test), Platform.now(), alarmLead, answersMap()) { msUntil(it) }


    // The alarm pass: publishes the due set, withdraws reminders that are no
    // longer due, rings the tone and posts a notification for each alarm that
    // is new or that the platform could not sound.
    private fun alarmPass() {
        val now = Platform.now()
        val d = due()
        // Taken before alarms is overwritten; otherwise fresh would always be empty.
        val prev = alarms.map { reminderKey(it) }.toSet()
        val fresh = d.filter { reminderKey(it) !in prev }
        alarms = d
        val dueNow = d.map { reminderKey(it) }.toSet()
        // Drops start times of alarms no longer due, so the oldest below is among open alarms
        // only.
        since.keys.retainAll(dueNow)
        // reminders that left the due set are withdrawn from the system
        for (id in prev - dueNow)
            runCatching { Platform.clearReminder(id) }
        fresh.forEach { since.getOrPut(reminderKey(it)) { now } }

        var rang = false
        // true only when the platform actually played the tone; otherwise the
        // notification must carry the sound
        var sound = false
        // the tone follows how long the EARLIEST open alarm has gone unanswered
        if (d.isNotEmpty() && alarmSound) {
            // With no recorded start the elapsed time counts as zero.
            val oldest = since.values.minOrNull() ?: now
            val level = alarmLevel(now - oldest)
            // A new alarm rings at once; otherwise ringDue paces repeats by level.
            if (fresh.isNotEmpty() || ringDue(now - lastRing, level)) {
                lastRing = now
                rang = true
                sound = runCatching {
                    Platform.alarmSound?.invoke(toneAt(level), TONE_RATE)
                }.getOrNull() == true
            }
        }
        // Each fired line is a 10-character date, a space, then the key, so substring(11) leaves
        // just the key.
        val firedIds = HashSet(firedLines().map { it.substring(11) })
        for (e in d) {
            val key = reminderKey(e)
            // an already fired reminder counts as new again only when it was snoozed
            val suppressStillLive =
                !firedIds.contains(key) ||
                    answersMap()[key]?.state == "snoozed"
            val firstTime = e in fresh && suppressStillLive
            // only post if it is genuinely new, or it rang without the platform playing it
            if (firstTime || (rang && !sound)) {
                // persist before posting
                if (firstTime && e.id > 0) markFired(e)
                runCatching {
                    Platform.notifyReminder(
                        e.title.ifBlank { "(No title)" },
                        alarmWhen(msUntil(e.start, now)) + " · " + alarmSpan(e),
                        alarmSound && !sound, key
                    )
                }
            }
        }
    }

    private fun toneAt(level: Double): ShortArray {
        // A level of 0.46 gives q 5, so it shares the cached tone of level 0.5.
        val q = (level * 10).roundToInt()
        return tones.getOrPut(q) { alarmTone(q / 10.0, TONE_RATE) }
    }

    // Fetch fresh calendar state and connections. On success the load is
    // stamped for the current account; on failure the next try backs off.
    private suspend fun reloadForReminders() {
        // the account is captured before the fetch
        val who = app.userId
        refreshKeeping()
        // Success is read before loadConnections runs, so only the refresh decides between stamp
        // and backoff.
        val ok = error == null
        loadConnections(quiet = true)
        if (ok) {
            lastReminderLoad = Platform.now()
            // Stamped with the account from before the fetch, so an account switch during the
            // suspend is not marked loaded.
            reminderLoadedFor = who
            reminderFails = 0
            reminderNextTry = 0L
        } else {
            reminderFails++
            reminderNextTry = Platform.now() + reminderRetryMs(reminderFails)
        }
    }

    private fun firedLines(): List<String> = firedCache ?: run {
        // A missing file reads as no lines, and the result is pruned against today.
        val r = recentFired(Platform.readText(FIRED_FILE)?.lines() ?: emptyList(), CalendarDates.today())
        firedCache = r
        r
    }

    private fun markFired(e: CalEvent) {
        // pruned through the shared helper on every write
        val add = e.start.take(10) + " " + reminderKey(e)
        val upd = recentFired(firedLines() + add, CalendarDates.today())
        firedCache = upd
        // The whole pruned list replaces the file, matching the cache just set.
        Platform.writeText(FIRED_FILE, upd.joinToString("\n"))
    }

    // the next upcoming event after nowLocal
    fun upNext(nowLocal: String): CalEvent? = upNextOf(events, nowLocal)
}
