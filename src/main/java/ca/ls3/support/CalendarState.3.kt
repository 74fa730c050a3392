package ca.ls3.support

import io.ktor.http.HttpMethod
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CalendarState(private val app: AppState) {
    private val lock = Mutex()

    // Loads capture it and drop their result if it changed while they were in flight.
    private var gen = 0

    // The user this state belongs to; a different signed-in user resets it.
    private var forUser = ""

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

}
