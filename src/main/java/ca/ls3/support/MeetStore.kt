/*
 * Holds Compose-observable meeting state and keeps it in step with the portal. refresh rebuilds
 * meetings and unavailable from the server's reply. answer, cancel, meetNow and schedule launch on
 * state.scope, hold busy while they run, and (except meetNow) call refresh on success so the list
 * matches the server. AppState.PortalError failures are written to error instead of being thrown.
 * After previewWith, refresh does nothing and colleagues returns a fixed list.
 */
package ca.ls3.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.ktor.http.HttpMethod
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Meet rooms: listing, joining, managing and cancelling meetings, answering invitations,
 * Meet now, and booking (people + typed addresses).
 */
class MeetStore(private val state: AppState) {
    var meetings by mutableStateOf<List<Meeting>>(emptyList()); private set
    var loaded by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false); private set
    var scheduling by mutableStateOf(false)
    var filter by mutableStateOf("")
    /**
     * Filled from the server's "unavailable" array, keeping only primitive entries as text.
     */
    var unavailable by mutableStateOf<List<String>>(emptyList()); private set
    var notice by mutableStateOf<String?>(null)
    /**
     * The meeting waiting for cancel confirmation, compared by meet and room in asking; a
     * successful cancel clears it.
     */
    var cancelling by mutableStateOf<Meeting?>(null)

    /** Seeds the store with fixed data for previews; refresh then leaves it as it is. */
    internal fun previewWith(list: List<Meeting>, spaces: Set<String>) {
        meetings = list; loaded = true; preview = true; previewSpaces = spaces
    }
    /**
     * Nothing shown turns this off again, and reset leaves it set.
     */
    private var preview = false
    internal var previewSpaces: Set<String>? = null; private set

    /**
     * Clears the visible state but not busy, preview or previewSpaces.
     */
    fun reset() {
        meetings = emptyList(); loaded = false; error = null; filter = ""; scheduling = false
        unavailable = emptyList(); notice = null; cancelling = null
    }

    /** Whether a given meeting is the one being cancelled. */
    fun asking(m: Meeting): Boolean = cancelling?.let { it.meet == m.meet && it.room == m.room } == true

    /**
     * Counted again from meetings on every read, so it follows each refresh.
     */
    val waitingCount: Int get() = meetings.count { it.waiting }

    suspend fun refresh() {
        if (preview) return
        try {
            val j = state.portal(HttpMethod.Post, "/api/app/meetings", JsonObject(emptyMap()))
            // Every field is read as primitive text. A missing field becomes "", numbers fall back
            // (starts 0, mins 60, invited and coming 0), and flags are true only for the exact
            // text "true", so "mins":"abc" yields 60. Elements that are not objects are skipped.
            meetings = (j["meetings"] as? JsonArray)?.mapNotNull { el ->
                (el as? JsonObject)?.let { o ->
                    fun f(k: String) = (o[k] as? JsonPrimitive)?.content ?: ""
                    Meeting(
                        meet = f("meet"), company = f("company"), room = f("room"), subj = f("subj"),
                        starts = f("starts").toLongOrNull() ?: 0, mins = f("mins").toIntOrNull() ?: 60,
                        host = f("host") == "true", link = f("link"), hostLink = f("host_link"),
                        status = f("status"), invited = f("invited").toIntOrNull() ?: 0,
                        coming = f("coming").toIntOrNull() ?: 0, canCancel = f("can_cancel") == "true",
                    )
                }
            } ?: emptyList()
            unavailable = (j["unavailable"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
            // Runs only on success. On failure the old meetings stay and error holds the message;
            // exceptions other than PortalError reach the caller.
            loaded = true; error = null
        } catch (e: AppState.PortalError) { error = e.message }
    }

    fun answer(m: Meeting, accept: Boolean) {
        // Set before launching so the UI shows it at once; the finally block clears it whether the
        // call succeeds or fails.
        busy = true
        state.scope.launch {
            try {
                state.portal(HttpMethod.Post, "/api/app/meetings/answer", JsonObject(mapOf(
                    "meet" to JsonPrimitive(m.meet), "room" to JsonPrimitive(m.room),
                    "status" to JsonPrimitive(if (accept) "accept" else "decline"))))
                refresh()
            } catch (e: AppState.PortalError) { error = e.message } finally { busy = false }
        }
    }

    /** Opens a meeting: a host's own start link in the browser, otherwise the room in place. */
    fun join(m: Meeting) { when {
        // A host whose host link is not https falls through to the next branch. If neither link
        // starts with https, nothing happens.
        m.host && m.hostLink.startsWith("https://") -> Platform.openUrl(m.hostLink)
        m.link.startsWith("https://") -> state.joinCall(CallInfo(m.link, true, 0L))
    } }

    /** Opens the host link, where the meeting is managed. */
    fun manage(m: Meeting) { if (m.hostLink.startsWith("https://")) Platform.openUrl(m.hostLink) }

    fun cancel(m: Meeting) {
        busy = true
        state.scope.launch {
            try {
                val j = state.portal(HttpMethod.Post, "/api/app/meetings/cancel", JsonObject(mapOf(
                    "meet" to JsonPrimitive(m.meet), "room" to JsonPrimitive(m.room))))
                // A missing or non-numeric "told" counts as 0, so no email sentence is added.
                val told = (j["told"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
                // Cleared only after the server accepts, so a failed cancel leaves the
                // confirmation open with error set.
                cancelling = null
                notice = "Meeting cancelled." + if (told > 0) " Cancellation emails sent." else ""
                refresh()
            } catch (e: AppState.PortalError) { error = e.message } finally { busy = false }
        }
    }

    /** Meet now: a space opens an instant room and joins it at once. */
    fun meetNow(space: String, onLink: (String) -> Unit) {
        busy = true
        state.scope.launch {
            try {
                val o = state.portal(HttpMethod.Post, "/api/app/meetings/now",
                    JsonObject(mapOf("space" to JsonPrimitive(space))))
                val link = (o["link"] as? JsonPrimitive)?.content
                // Throwing PortalError sends a missing or non-https link through the same catch,
                // which sets error and skips onLink and joining.
                if (link.isNullOrEmpty() || !link.startsWith("https://")) {
                    throw AppState.PortalError("Meet could not open a room.")
                }
                // onLink receives the link before the call is joined.
                onLink(link)
                state.joinCall(CallInfo(link, true, 0L))
            } catch (e: AppState.PortalError) { error = e.message } finally { busy = false }
        }
    }

    /** Colleagues who can be invited when booking, as id and name pairs. */
    suspend fun colleagues(): List<Pair<Int, String>> {
        if (preview) return PREVIEW_PEOPLE
        return try {
            val o = state.portal(HttpMethod.Get, "/api/app/calendar/meetings/people")
            (o["people"] as? JsonArray)?.mapNotNull { el ->
                (el as? JsonObject)?.let { o2 ->
                    val id = (o2["id"] as? JsonPrimitive)?.content?.toIntOrNull() ?: return@let null
                    // Entries without an integer id are dropped, and a missing name becomes "".
                    id to ((o2["name"] as? JsonPrimitive)?.content ?: "")
                }
            } ?: emptyList()
        } catch (e: AppState.PortalError) { emptyList() }
    }

    fun schedule(space: String, subj: String, startsMs: Long, mins: Int, people: List<Int>,
                 emails: List<String>, onDone: () -> Unit) {
        busy = true
        state.scope.launch {
            fun list(j: JsonObject, k: String): List<String> =
                (j[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
            try {
                val j = state.portal(HttpMethod.Post, "/api/app/meetings/new", JsonObject(mapOf(
                    "space" to JsonPrimitive(space), "subj" to JsonPrimitive(subj),
                    "starts" to JsonPrimitive(startsMs / 1000), "mins" to JsonPrimitive(mins),
                    "tz" to JsonPrimitive(CalendarDates.zone()),
                    "people" to JsonArray(people.map { JsonPrimitive(it) }),
                    "emails" to JsonArray(emails.map { JsonPrimitive(it) }))))
                // Only the number of invited entries is used, while the failed entries are listed
                // in the notice.
                val sent = list(j, "invited").size
                val failed = list(j, "failed")
                // With two invited and one failed entry "x", the notice reads "Invitations sent to
                // 2 people. Could not email: x."
                notice = (if (sent == 0) "Meeting booked."
                          else "Invitations sent to $sent ${if (sent == 1) "person" else "people"}.") +
                         if (failed.isNotEmpty()) " Could not email: ${failed.joinToString(", ")}." else ""
                refresh()
                // Runs only after booking and refresh succeed; on failure the caller's onDone is
                // never called.
                onDone()
            } catch (e: AppState.PortalError) { error = e.message } finally { busy = false }
        }
    }
}
