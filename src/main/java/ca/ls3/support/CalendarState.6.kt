package ca.ls3.support

import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This file shows part 6 of 11 of the CalendarState class. The other parts hold its other members.
// This part covers saving and deleting calendar events, sharing calendars and changing the share level,
// using these members declared elsewhere in the class:
//   private suspend fun call(m: HttpMethod, path: String, body: JsonObject? = null): JsonObject
//   suspend fun refreshKeeping()
//   private suspend fun reloadCalendars()
//   private fun saveInTz(ev: EventDraft, tz: String, t: String): String
class CalendarState {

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
}
