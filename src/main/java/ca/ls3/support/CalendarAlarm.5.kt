package ca.ls3.support

import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.roundToInt
import kotlin.math.sin

// Urgency of a card that waits for an answer: 0 at the pop-up, 0.5 after a
// minute, 1 after two minutes and no higher.
public fun alarmLevel(waitingMs: Long): Double = (0.5 * (waitingMs / 60_000.0)).coerceIn(0.0, 1.0)

// Time between rings: 15 s at level 0 down to 7.5 s at full urgency.
public fun alarmRepeatMs(level: Double): Long = (15_000 - 7_500 * level.coerceIn(0.0, 1.0)).toLong()

public fun ringDue(sinceRingMs: Long, level: Double): Boolean = sinceRingMs >= alarmRepeatMs(level)

// Whether to pull the answers: with no card shown, only for a new card or a
// ring; with a card shown, only while the app is open, on a ring or every 3 s.
public fun alarmPullDue(sincePullMs: Long, shown: Boolean, open: Boolean, fresh: Boolean, ringNow: Boolean): Boolean =
    if (!shown) fresh || ringNow else open && (ringNow || sincePullMs >= 3_000L)

// Where a snooze lands: the given minutes from now, or the event's start when
// no minutes are given.
public fun snoozeUntil(minutes: Int?, nowMs: Long, startMs: Long): Long =
    if (minutes == null) startMs else nowMs + minutes * 60_000L

// Combines a stored answer with a new one: a dismissal always wins, otherwise
// the later snooze.
public fun mergeAnswer(cur: AlarmAnswer?, answer: AlarmAnswer): AlarmAnswer = when {
    // A stored dismissal is returned as it is, so no later answer can undo it.
    cur?.state == "dismissed" -> cur
    // A new dismissal is stored with until 0, whatever until it came with.
    answer.state == "dismissed" -> AlarmAnswer("dismissed", 0L)
    cur == null -> answer
    // On equal times the new answer replaces the stored one.
    answer.until >= cur.until -> answer
    else -> cur
}

/**
 * The meeting cards due now. An event shows from its reminder (its own, or
 * the lead for a linked event without one) until it ends; one that has no
 * answer yet shows for fifteen minutes after its start only. All-day, shared,
 * cancelled and day long events get no card, and neither does an event whose
 * time cannot be read. The same meeting shows once, and the cards stack by
 * start.
 */
public fun dueAlarms(
    events: List<CalEvent>,
    nowMs: Long,
    lead: Int,
    answers: Map<String, AlarmAnswer>,
    msUntil: (String) -> Long,
): List<CalEvent> =
    events.mapNotNull { e -> runCatching { Triple(e, msUntil(e.start), msUntil(e.end)) }.getOrNull() }
        .filter { (e, msToStart, msToEnd) ->
            val remindMin = e.reminderMin ?: (if (e.linked) lead else null)
            // Answers are looked up per occurrence, so an answer stored under another start of the
            // same event does not apply (see the check "another occurrence's answer does not
            // count").
            val answer = answers[reminderKey(e)]
            // A snooze has ended once until <= nowMs, so the card comes back exactly at until.
            val snoozed = answer != null && answer.state == "snoozed" && answer.until > nowMs
            // Matches "canceled:" or "cancelled:" at the very start of the title, with any case
            // and spaces around the word. "Not cancelled: x" therefore still gets a card.
            val cancelled = Regex("^\\s*cancell?ed\\s*:", RegexOption.IGNORE_CASE).containsMatchIn(e.title ?: "")
            // remindMin * 60_000L is done in Long, so large reminders cannot overflow Int. The
            // fifteen-minute limit after the start applies only to unanswered events. An expired
            // snooze keeps the card until msToEnd reaches 0.
            remindMin != null && remindMin > 0 && !e.allDay && e.shared == null && !cancelled
                    && msToEnd - msToStart < 86_400_000L
                    && msToStart <= remindMin * 60_000L && msToEnd > 0
                    && (answer != null || msToStart >= -15 * 60_000L)
                    && answer?.state != "dismissed" && !snoozed
        }
        .distinctBy { (e, _, _) -> e.url ?: ((e.title ?: "").trim() + "|" + e.start) }
        .sortedBy { (_, msToStart, _) -> msToStart }
        .map { (e, _, _) -> e }

// "Starts in 12 min" until the event starts and "Started 3 min ago" after, in
// whole minutes; "Starting now" within a minute either side.
public fun alarmWhen(ms: Long): String {
    // Inclusive, so 60_000 reads "Starting now" and 61_000 reads "Starts in 1 min".
    if (ms.absoluteValue <= 60_000) return "Starting now"
    // Minutes are truncated: 179_999 ms gives 2 min.
    val mins = (ms.absoluteValue / 60_000).toInt()
    val h = mins / 60;
    val m = mins % 60
    val rest = when {
        h == 0 -> "$mins min"
        m == 0 -> "$h h"
        else -> "$h h $m min"
    }
    return if (ms < 0) "Started $rest ago" else "Starts in $rest"
}

// A span of time in rough words.
public fun relTime(ms: Long): String {
    // Rounds to the nearest unit: 150 min gives h = 2.5, which is "3 hours", while 90 min is "1
    // hour". Negative spans read "less than a minute".
    val min = ms / 60_000.0
    val d = min / 1440; val h = min / 60; val m = min
    return when {
        min < 1 -> "less than a minute"
        d >= 2 -> "${Math.round(d)} days"
        d >= 1 -> "1 day"
        h >= 2 -> "${Math.round(h)} hours"
        h >= 1 -> "1 hour"
        m >= 2 -> "${Math.round(m)} minutes"
        else -> "1 minute"
    }
}

// The event's start and end as clock times, or the start alone when it has no
// other end.
public fun alarmSpan(e: CalEvent): String {
    // Locale.US fixes the AM/PM marker regardless of the device language.
    val fmt = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
    // Needs a date with a time. A bare date string throws here.
    val start = LocalDateTime.parse(e.start).format(fmt)
    val end = e.end
    // An end equal to the start counts as no end.
    return if (end == null || end == e.start) start else "$start \u2013 ${LocalDateTime.parse(end).format(fmt)}"
}

// The ring sound for an urgency level: more beeps and louder as it grows.
public fun alarmTone(d: Double, rate: Int = 16000): ShortArray {
    // Two low beeps below 0.6, and four higher ones from 0.6 up.
    val beeps = if (d < 0.6) floatArrayOf(800f, 940f) else floatArrayOf(1050f, 1400f, 1050f, 1400f)
    val beepLen = 0.11
    val gap = 0.075
    // Each beep takes 0.185 s with its gap. At 16000 Hz, two beeps give 5920 samples and four give
    // 11840.
    val total = (rate * beeps.size * (beepLen + gap)).toInt()
    val out = ShortArray(total) { 0 }
    val ramp = 0.03
    val attack = 0.014
    // Peak amplitude goes from 9000 at d = 0 to 22000 at d = 1.
    val peak = 9000.0 + (22000.0 - 9000.0) * d
    beeps.forEachIndexed { i, f ->
        val t0 = i * (beepLen + gap)
        var n = (rate * t0).toInt()
        val end = (rate * (t0 + beepLen)).toInt()
        while (n < end && n < total) {
            val t = n.toDouble() / rate - t0
            // Rises linearly over the first 14 ms and falls over the last 30 ms, which keeps
            // clicks out at each edge.
            val env = (minOf(t / attack, 1.0) * minOf((beepLen - t) / ramp, 1.0)).coerceIn(0.0, 1.0)
            // The phase follows the absolute sample index, not the time since the beep began.
            out[n] = (peak * env * sin(2 * Math.PI * f * n / rate)).roundToInt().toShort()
            n++
        }
    }
    return out
}

/**
 * Reads the answers file: one "key state until seen" per line. Lines that
 * cannot be read, and answers seen three days ago or longer, are dropped.
 */
public fun parseAnswers(text: String?, nowMs: Long): Map<String, AlarmAnswer> {
    if (text.isNullOrBlank()) return emptyMap()
    
    val horizon = nowMs - 3L * 24 * 3600 * 1000
    
    return text.split("\n").mapNotNull { line ->
        val parts = line.trim().split(" ")
        // split(" ") turns a double space into an empty field, so such a line is dropped too.
        if (parts.size != 4) return@mapNotNull null
        
        val state = parts[1].takeIf { it == "snoozed" || it == "dismissed" } ?: return@mapNotNull null
        val until = parts[2].toLongOrNull() ?: return@mapNotNull null
        val seen = parts[3].toLongOrNull() ?: return@mapNotNull null
        
        // An answer seen exactly three days ago (259_200_000 ms) is already dropped.
        if (seen <= horizon) return@mapNotNull null
        // With a repeated key, toMap keeps the last line.
        parts[0] to AlarmAnswer(state, until, seen)
    }.toMap()
}

/**
 * The round trip holds only while keys contain no spaces or line breaks.
 */
public fun answersText(a: Map<String, AlarmAnswer>): String =
    a.entries.joinToString("\n") { (k, v) -> "$k ${v.state} ${v.until} ${v.seen}" }

// Self test of the alarm rules; returns the number of failed checks.
public fun alarmCheck(): Int {
    var fails = 0
    fun ok(what: String, cond: Boolean) {
        if (!cond) {
            fails++
            System.err.println("alarm check failed: $what")
        }
    }

    ok("level 0 at the pop-up, 0.5 after a minute, 1 after two, capped",
        alarmLevel(0L) == 0.0 && alarmLevel(60_000L) == 0.5
                && alarmLevel(120_000L) == 1.0 && alarmLevel(600_000L) == 1.0
                && alarmLevel(-5L) == 0.0)
    ok("repeat 15 s -> 11.25 s -> 7.5 s",
        alarmRepeatMs(0.0) == 15_000L && alarmRepeatMs(0.5) == 11_250L && alarmRepeatMs(1.0) == 7_500L
                && alarmRepeatMs(3.0) == 7_500L)
    ok("ring due",
        !ringDue(14_999L, 0.0) && ringDue(15_000L, 0.0) && ringDue(7_500L, 1.0) && !ringDue(7_499L, 1.0))

    // Simulate an unanswered card second by second and record when it rings.
    val rings = ArrayList<Long>()
    // Starts far enough back that t - last cannot overflow. The first ring is forced by the empty
    // list anyway.
    var last = Long.MIN_VALUE / 2
    // Steps are one second, so gaps are rounded up to whole seconds. The final 7.5 s gap shows as
    // 8 s.
    for (t in 0L..200_000L step 1_000L) {
        if (rings.isEmpty() || ringDue(t - last, alarmLevel(t))) {
            rings.add(t)
            last = t
        }
    }
    val gaps = rings.zipWithNext { a, b -> b - a }
    ok("rings get closer together: $gaps",
        gaps.first() == 15_000L && gaps.zipWithNext().all { (a, b) -> b <= a } && gaps.last() == 8_000L)

    ok("the tone grows: more bursts, louder",
        alarmTone(0.0).size < alarmTone(1.0).size
                && alarmTone(1.0).maxOf { abs(it.toInt()) } > alarmTone(0.0).maxOf { abs(it.toInt()) }
                && alarmTone(0.0).any { it.toInt() != 0 })

    ok("pull: before a new card and before a ring always; every 3 s only with a card open and the app on screen",
        alarmPullDue(0L, false, false, true, false) && alarmPullDue(0L, false, true, false, true)
                && alarmPullDue(3_000L, true, true, false, false) && !alarmPullDue(2_999L, true, true, false, false)
                && !alarmPullDue(60_000L, false, true, false, false) && !alarmPullDue(60_000L, true, false, false, false))

    val now = 1_000_000_000L
    ok("snooze 5 / 10 min / at start",
        snoozeUntil(5, now, now + 600_000) == now + 300_000
                && snoozeUntil(10, now, 0L) == now + 600_000
                && snoozeUntil(null, now, now + 600_000) == now + 600_000)

    // msTo measures from this local time. Snooze times are compared against now instead, so the
    // two clocks are independent.
    val nowLocal = "2026-10-20T10:00"

    // Test event builder.
    fun ev(
        id: Int,
        start: String,
        end: String? = null,
        lead: Int? = 10,
        kind: String = "meeting",
        title: String? = null,
        allDay: Boolean = false,
        linked: Boolean = false,
        url: String? = null,
    ) = CalEvent(
        kind = kind, id = id, name = title ?: "t$id", title = title ?: "t$id",
        start = start, end = end ?: start, time = null, time2 = null, allDay = allDay,
        stamp = if (allDay) "$id@$start" else null,
        cat = if (allDay) "holiday" else null,
        shared = null,
        reminderMin = lead,
        allDayRemind = if (allDay) 0 else null,
        linked = linked,
        url = url
    )

    // Milliseconds from nowLocal to a local time or date.
    fun msTo(t: String): Long {
        val time: LocalDateTime
        if (t.length == 16) {
            time = LocalDateTime.parse(t)
        } else {
            time = LocalDateTime.parse("${t}T00:00")
        }
        return Duration.between(LocalDateTime.parse(nowLocal), time).toMillis()
    }

    // Whether the single event gets a card now.
    fun due(
        event: CalEvent,
        answers: Map<String, AlarmAnswer> = emptyMap(),
        lead: Int = 10,
        grace: Long = 0L,
    ): Boolean = dueAlarms(listOf(event), now + grace, lead, answers, ::msTo).isNotEmpty()

    // Starts 8 min after nowLocal, inside the default 10 min reminder.
    val m = ev(1, "2026-10-20T10:08", "2026-10-20T10:30")
    ok("due inside the reminder, not before",
        due(m) && !due(ev(1, "2026-10-20T10:11", "2026-10-20T10:30"))
                && due(ev(1, "2026-10-20T10:10", "2026-10-20T10:30")))
    // An answered event stays past the fifteen-minute limit, but not once it has ended.
    ok("stays after the start until the end",
        due(ev(1, "2026-10-20T09:50", "2026-10-20T10:30"),
            mapOf("1@2026-10-20T09:50" to AlarmAnswer("snoozed", now - 1L)))
                && !due(ev(1, "2026-10-20T09:00", "2026-10-20T10:00"),
            mapOf("1@2026-10-20T09:00" to AlarmAnswer("snoozed", now - 1L))))
    ok("missed while closed: within 15 min of the start shows, later not",
        due(ev(1, "2026-10-20T09:46", "2026-10-20T11:00"))
                && due(ev(1, "2026-10-20T09:45", "2026-10-20T11:00"))
                && !due(ev(1, "2026-10-20T09:44", "2026-10-20T11:00")))
    ok("snoozed: hidden until it ends, then back",
        !due(m, mapOf(reminderKey(m) to AlarmAnswer("snoozed", now + 1L)))
                && due(m, mapOf(reminderKey(m) to AlarmAnswer("snoozed", now)))
                && due(m, mapOf(reminderKey(m) to AlarmAnswer("snoozed", now - 60_000))))
    ok("dismissed stays gone",
        !due(m, mapOf(reminderKey(m) to AlarmAnswer("dismissed", 0L))))
    ok("another occurrence's answer does not count",
        due(m, mapOf("1@2026-10-21T10:08" to AlarmAnswer("dismissed", 0L))))
    ok("no reminder, shared, all-day, cancelled, a day long: no card",
        !due(m.copy(reminderMin = null))
                && !due(m.copy(reminderMin = 0))
                && !due(m.copy(shared = "edit"))
                && !due(ev(1, "2026-10-20", "2026-10-21", allDay = true))
                && !due(m.copy(title = "Canceled: Standup"))
                && !due(m.copy(title = " cancelled : x"))
                && due(m.copy(title = "Not cancelled: x"))
                && !due(ev(1, "2026-10-20T10:05", "2026-10-21T10:05")))
    ok("own reminder wins; a linked event uses the lead",
        due(ev(1, "2026-10-20T10:45", "2026-10-20T11:00", 60), lead = 5)
                && !due(ev(1, "2026-10-20T10:08", "2026-10-20T11:00", 5), lead = 30)
                && due(ev(1, "2026-10-20T10:25", "2026-10-20T11:00", null, linked = true), lead = 30)
                && !due(ev(1, "2026-10-20T10:25", "2026-10-20T11:00", null, linked = true), lead = 15))

    // The unreadable start makes msTo throw. The event is skipped and m still shows.
    ok("a bad time does not silence the rest",
        dueAlarms(listOf(ev(9, "garbage-x-yyyyyy"), m), now, 10, emptyMap()) { msTo(it) }
            .map { it.id } == listOf(1))

    val zoom = "https://zoom.us/j/1"
    // Expected 4, 1, 2. Event 5 shares 4's url, and 3 matches m once the title is trimmed and the
    // start is compared. distinctBy keeps the first in list order.
    ok("stacked by start, the same meeting twice shows once",
        dueAlarms(
            listOf(
                ev(2, "2026-10-20T10:09", "2026-10-20T10:30"),
                m,
                ev(3, "2026-10-20T10:08", "2026-10-20T10:30", title = "t1 "),
                ev(4, "2026-10-20T10:05", "2026-10-20T10:30", title = "a", url = zoom),
                ev(5, "2026-10-20T10:05", "2026-10-20T10:30", title = "b", url = zoom),
            ),
            now, 10, emptyMap(), ::msTo
        ).map { it.id } == listOf(4, 1, 2))

    ok("merge: dismissed wins, later snooze wins, a late snooze never brings it back",
        mergeAnswer(null, AlarmAnswer("snoozed", 5L)) == AlarmAnswer("snoozed", 5L)
                && mergeAnswer(AlarmAnswer("snoozed", 9L), AlarmAnswer("snoozed", 5L)).until == 9L
                && mergeAnswer(AlarmAnswer("snoozed", 5L), AlarmAnswer("snoozed", 9L)).until == 9L
                && mergeAnswer(AlarmAnswer("snoozed", 5L), AlarmAnswer("dismissed", 7L)) == AlarmAnswer("dismissed", 0L)
                && mergeAnswer(AlarmAnswer("dismissed", 0L), AlarmAnswer("snoozed", 99L)).state == "dismissed")

    ok("texts",
        alarmWhen(300_000L) == "Starts in 5 min"
                && alarmWhen(61_000L) == "Starts in 1 min"
                && alarmWhen(60_000L) == "Starting now"
                && alarmWhen(-59_000L) == "Starting now"
                && alarmWhen(-180_000L) == "Started 3 min ago"
                && alarmWhen(4_800_000L) == "Starts in 1 h 20 min"
                && alarmWhen(7_200_000L) == "Starts in 2 h"
                && relTime(20_000L) == "less than a minute"
                && alarmSpan(m) == "10:08 AM \u2013 10:30 AM"
                && alarmSpan(ev(1, "2026-10-20T09:00")) == "9:00 AM")

    ok("answers file round trip",
        parseAnswers(
            answersText(
                mapOf(
                    "1@2026-10-20T10:08" to AlarmAnswer("snoozed", 5L, now),
                    "2@x" to AlarmAnswer("dismissed", 0L, now),
                )
            ), now
        ) == mapOf(
            "1@2026-10-20T10:08" to AlarmAnswer("snoozed", 5L, now),
            "2@x" to AlarmAnswer("dismissed", 0L, now),
        )
                && parseAnswers("1@a snoozed 5 ${now - 259_200_000L}\njunk\n2@b bogus 1 $now", now).isEmpty())
    return fails
}
