package ca.ls3.support

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CalendarState {
    private val lock = Mutex()

    // Ensure a date range is loaded, clamped to 730 days either side of today.
    // Fetches only the days not already cached (extend the tail and/or backfill
    // the head), then merges, so days already held are not fetched again.
    // A change of gen while fetching discards the result.
    private var gen = 0
    suspend fun ensureLoaded(from: String, to: String) {
        lock.withLock {
            if (loadedTo.isEmpty()) return // initial window not loaded yet
            val today = CalendarDates.today()
            // Dates are compared as strings here, so they must sort chronologically as text.
            val f = maxOf(from, addDays(today, -730))
            val t = minOf(to,  addDays(today, 730))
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
}
