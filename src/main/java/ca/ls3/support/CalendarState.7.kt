package ca.ls3.support

import io.ktor.http.HttpMethod
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class CalendarState(private val app: AppState) {

    private val syncLater = HashMap<Int, Long>()   // connection id -> time until which its sync problem is snoozed
    private val syncNotified = HashSet<String>()   // "id:status" keys already notified
    private val lock = Mutex()
    private var gen = 0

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
        return rows(o, "people").mapNotNull { p -> int_(p, "id")?.let { it to (str(p, "name") ?: "") } }
    }

    // Rename a calendar / change its colour / toggle visibility. Then refresh.
    suspend fun updateCalendar(c: CalCalendar) {
        val body = buildJsonObject {
            put("name", c.name); put("color", c.color); put("visible", c.visible)
        }
        call(HttpMethod.Put, "/calendars/${c.id}", body)
        refreshKeeping()
    }

    // Loads the calendar connections and checks their sync health. Returns whether it loaded.
    // quiet: don't report a load error.
    private val syncSeen = HashMap<Int, Long>()   // when a connection was first seen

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
        // 4 × 60 × 60,000 ms = 14,400,000 ms, which is four hours.
        syncLater[c.id] = Platform.now() + 4 * 60 * 60_000L
        syncWarnings = syncWarnings.filter { it.id != c.id }
        runCatching { Platform.clearReminder(syncKey(c)) }
    }

    // "Fix": close the open event, open settings, and if the connection needs signing in, ask to relink it.
    fun syncFix(c: CalConnection) {
        open = null
        settings = true
        if (c.status == "signin") relinkAsk = c.provider
    }
}
