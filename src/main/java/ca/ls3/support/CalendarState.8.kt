package ca.ls3.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.ktor.http.HttpMethod
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This file shows part 8 of 11 of the CalendarState class. This part covers linking a calendar
// provider, checking and finishing a link, removing a connection, loading sample data, and the
// reminder, alarm and alarm-lead state. Members used here that other parts declare:
//   var mine: List<CalCalendar> (private set)
//   private var shared: List<SharedOwner>
//   private var sharedByMe: List<CalShare>
//   var events: List<CalEvent> (private set)
//   private var sharedEvents: List<CalEvent>
//   private var loadedFrom: String
//   private var loadedTo: String
//   var error: String?
//   var connections: List<CalConnection> (private set)
//   private var syncWarnings: List<CalConnection>
//   var linking: String? (private set)
//   private suspend fun call(m: HttpMethod, path: String, body: JsonObject? = null): JsonObject
//   suspend fun refreshKeeping()
//   suspend fun loadConnections(): Boolean, whose one Boolean parameter defaults to false
class CalendarState(private val app: AppState) {
    /** Deadline for the pending link, two minutes after its sign-in page was opened. */
    private var linkUntil: Long = 0L

    /** Connection id → status as of the moment the sign-in page opened. */
    private var linkBefore: Map<Int, String> = emptyMap()

    /** Result of the connection reload when the link started; [checkLink] only
     *  finishes the link on its own when this is true. */
    private var linkAuto: Boolean = false

    /** Which account the loaded state belongs to. */
    private var forUser: String = ""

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
        // 120_000 ms is the two-minute deadline.
        linkUntil = Platform.now() + 120_000L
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
        this.linkUntil = if (linking != null) Platform.now() + 120_000L else 0L
        this.linkBefore = connections.associate { it.id to it.status }
        syncWarnings = syncProblems(connections, Platform.now(), emptyMap())
        // Marks the sample as belonging to the current account.
        forUser = app.userId
        error = null
    }

    var remindersOn: Boolean by mutableStateOf(false)

    var alarms: List<CalEvent> by mutableStateOf(emptyList())
        private set

    var alarmLead: Int by mutableStateOf(0)
        private set
}
