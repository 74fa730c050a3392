package ca.ls3.support

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CalendarState {

    private val lock = Mutex()
    private var gen = 0

    /** Extend the upper bound (Load more). Windows are kept within ±2 years. */
    suspend fun loadMore() {
        // Holding the lock across both fetches stops two calls from extending from the same bound.
        lock.withLock {
            val limit = addDays(CalendarDates.today(), 730)
            if (loadedTo.isEmpty() || loadedTo >= limit) return
            val g = gen
            val nf = addDays(loadedTo, 1)
            // The step is 14 days past the bound, capped at the limit: a bound at day 100 fetches
            // days 101 to 114.
            val nt = minOf(addDays(loadedTo, 14), limit)
            try {
                val more = fetch(nf, nt); val moreShared = fetchShared(nf, nt)
                // gen may change while the fetch suspends; stale results and their errors are then
                // dropped.
                if (g != gen) return
                // distinctBy keeps the first copy, so already loaded entries win on overlap.
                events = (events + more).distinctBy { it.id to it.occ }
                sharedEvents = (sharedEvents + moreShared).distinctBy { it.id to it.occ }
                loadedTo = nt
            } catch (e: AppState.PortalError) { if (g == gen) setError(e.message) }
        }
    }

    /** Extend the lower bound (prepend earlier weeks). */
    suspend fun loadEarlier() {
        lock.withLock {
            val limit = addDays(CalendarDates.today(), -730)
            if (loadedFrom.isEmpty() || loadedFrom <= limit) return
            val g = gen
            val nt = addDays(loadedFrom, -1); val nf = maxOf(addDays(loadedFrom, -14), limit)
            try {
                val more = fetch(nf, nt); val moreShared = fetchShared(nf, nt)
                if (g != gen) return
                events = (more + events).distinctBy { it.id to it.occ }           // prepend
                sharedEvents = (moreShared + sharedEvents).distinctBy { it.id to it.occ }
                loadedFrom = nf
            } catch (e: AppState.PortalError) { if (g == gen) setError(e.message) }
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
                setError(null)
            } catch (e: AppState.PortalError) { if (g == gen) setError(e.message) }
        }
    }
}
