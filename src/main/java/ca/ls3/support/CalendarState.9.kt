package ca.ls3.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.coroutines.cancellation.CancellationException

class CalendarState(private val app: AppState) {

    private var form: EditorForm? = null
    /**
     * Counts zone changes; a pull started before a change sees a different value and drops its
     * result.
     */
    private var gen = 0

    /** Whether reminders play a sound. */
    var alarmSound by mutableStateOf(true)
        private set

    /** Reminder answers by reminder key, loaded on first use by [answersMap]. */
    private var answers: MutableMap<String, AlarmAnswer>? = null
    /** Answers still to be sent to the server, by reminder key. */
    private val pending = HashMap<String, AlarmAnswer>()
    private val since = HashMap<String, Long>()
    private var lastPull = 0L
    /** The event made by [testAlarm], if one is showing. */
    private var test: CalEvent? = null

    /** The chosen display time zone; "" means the device's own. */
    var zone by mutableStateOf("")
        private set
    /** Whether the time zone picker is open. */
    var zonePicker by mutableStateOf(false)

    /** Switch the display zone to [tz] and save it on the device. The loaded events, the open
     *  event and any edit are dropped so they load again in the new zone.
     *  @return false if [tz] already is the zone, else true. */
    fun takeZone(tz: String): Boolean {
        if (tz == zone) return false
        zone = tz
        CalendarDates.setChosen(tz)
        Platform.writeText("cal-tz.txt", tz)
        // Stored times read differently in the new zone, so everything loaded is dropped.
        gen++
        setEvents(emptyList())
        setSharedEvents(emptyList())
        setOpen(null)
        setEditing(null)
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
        setAlarmLead(minutes)
        saveAlarmCfg()
    }

    /** Turn reminder sound on or off and save the setting. */
    fun chooseAlarmSound(on: Boolean) { alarmSound = on; saveAlarmCfg() }

    /** Save the reminder lead and sound settings on the device. */
    private fun saveAlarmCfg() {
        // Written as, for example, "lead=15\nsound=on".
        Platform.writeText("cal-remind.txt", "lead=" + getAlarmLead() + "\nsound=" + if (alarmSound) "on" else "off")
    }

    // ── Reminder test ─────────────────────────────

    /** Make a test event that starts one reminder lead from now, clear any earlier answer
     *  for it and run the alarm pass so its reminder shows. */
    fun testAlarm() {
        // With a 10-minute lead the event starts 600,000 ms from now and ends 30 minutes after its
        // start.
        val start = CalendarDates.nowLocal(Platform.now() + getAlarmLead() * 60_000L)
        val t = CalEvent(0, null, 0, "", "#DB39BE", 0, "", "own", "Test reminder", "", "",
            start, CalendarDates.nowLocal(Platform.now() + (getAlarmLead() + 30) * 60_000L),
            false, start, "", getAlarmLead())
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
        setAlarms(list)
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
        setAlarms(getAlarms().filterNot { reminderKey(it) == key })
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
        answers ?: parseAnswers(Platform.readText("cal-alarms.txt"), Platform.now()).toMutableMap().also { answers = it }
}
