package ca.ls3.support

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

// This file shows part 2 of 11 of the class CalendarState. The other parts hold its other members.
// This part deals with the hidden-people filter, loading and resetting state, and the calendar
// network calls. The members used here that are declared in other parts are:
//   private var mine: List<CalCalendar>
//   private var shared: List<SharedOwner>
//   private var sharedByMe: List<CalShare>
//   private var events: List<CalEvent>
//   var sharedEvents: List<CalEvent> (private set)
//   private var loadedFrom: String
//   private var loadedTo: String
//   var error: String?
//   var sharedTab: Boolean
//   var anchor: String
//   var open: CalEvent?
//   var editing: Pair<EventDraft, CalEvent>?
//   var settings: Boolean
//   private var connections: List<CalConnection>
//   var syncWarnings: List<CalConnection> (private set)
//   var relinkAsk: String?
//   private var linking: String?
//   private var myList: LazyListState
//   private var sharedList: LazyListState
//   private var alarms: List<CalEvent>
class CalendarState(private val app: AppState) {
    private var form: EditorForm? = null
    private val syncLater = HashMap<Int, Long>()
    private val syncNotified = HashSet<String>()
    private val syncSeen = HashMap<Int, Long>()
    private var linkBefore: Map<Int, String> = emptyMap()

    // Which people the shared view hides; nobody until set. Kept in a
    // local file.
    private var hiddenState: Set<Int> by mutableStateOf(loadHidden())

    private var forUser = ""
    private var gen = 0
    private var lastReminderLoad = 0L
    private var reminderLoadedFor = ""
    private var reminderFails = 0
    private var reminderNextTry = 0L
    private val pending = HashMap<String, AlarmAnswer>()
    private val since = HashMap<String, Long>()
    private var lastPull = 0L
    private var test: CalEvent? = null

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
            Platform.writeText("cal-hidden.txt", v.sorted().joinToString(","))
        }

    fun shows(owner: Int) = owner !in hiddenState

    private fun loadHidden(): Set<Int> {
        val raw = Platform.readText("cal-hidden.txt") ?: return emptySet()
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
            app.portal(method, "/api/app/calendar$path", body)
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
}
