package ca.ls3.support

import kotlin.math.roundToInt

class CalendarState(private val app: AppState) {

    private var lastReminderLoad = 0L

    // the account the last reminder load was made for
    private var reminderLoadedFor = ""

    // backoff after a failed reminder load
    private var reminderFails = 0
    private var reminderNextTry = 0L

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
                    Platform.alarmSound?.invoke(toneAt(level), 44100)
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

    // tones cached per volume step (level quantized to tenths)
    private val tones = HashMap<Int, ShortArray>()

    private fun toneAt(level: Double): ShortArray {
        // A level of 0.46 gives q 5, so it shares the cached tone of level 0.5.
        val q = (level * 10).roundToInt()
        return tones.getOrPut(q) { alarmTone(q / 10.0, 44100) }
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

    // the lines of cal-fired.txt, read once and kept in step with every write
    private var firedCache: List<String>? = null

    private fun firedLines(): List<String> = firedCache ?: run {
        // A missing file reads as no lines, and the result is pruned against today.
        val r = recentFired(Platform.readText("cal-fired.txt")?.lines() ?: emptyList(), CalendarDates.today())
        firedCache = r
        r
    }

    private fun markFired(e: CalEvent) {
        // pruned through the shared helper on every write
        val add = e.start.take(10) + " " + reminderKey(e)
        val upd = recentFired(firedLines() + add, CalendarDates.today())
        firedCache = upd
        // The whole pruned list replaces the file, matching the cache just set.
        Platform.writeText("cal-fired.txt", upd.joinToString("\n"))
    }

    // the next upcoming event after nowLocal
    fun upNext(nowLocal: String): CalEvent? = upNextOf(events, nowLocal)

    private var lastRing = 0L

    // reminder key -> when its alarm first became due
    private val since = HashMap<String, Long>()
}
