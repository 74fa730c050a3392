package ca.ls3.support

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.tanh
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import java.util.Locale
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.absoluteValue
import kotlin.math.sin

// Which meeting alarms are due and how they escalate. Pure functions: the caller supplies
// the events, the saved answers (dismiss/snooze) and the clock.

/** Re-ring cadence at level 0; it shrinks to half (7.5 s) at full escalation. */
const val ALARM_REPEAT_MS = 15000L

const val ALARM_LOUDEST_MS = 2 * 60 * 1000L  // full escalation (level 1.0) reached here

/** How long an unanswered alarm keeps ringing on its own before it counts as missed. */
const val ALARM_MISSED_MS = 15 * 60 * 1000L

const val ALARM_TICK_MS = 1000L

/** Fallback heartbeat for pulling the open banner back on screen (see [alarmPullDue]). */
const val ALARM_PULL_MS = 3000L

/** Offered lead presets in minutes, clock-app style. */
val ALARM_LEADS = listOf(5, 10, 15, 30)
const val ALARM_LEAD_DEFAULT = 10

const val SNOOZED = "snoozed"

const val DISMISSED = "dismissed"

private const val DAY_MS = 86_400_000L

// Titles that start with "Canceled:" or "Cancelled:".
private val CANCELLED = Regex("^\\s*(canceled|cancelled)\\s*:", RegexOption.IGNORE_CASE)

/**
 * Fold a new answer into the current one. A dismissal always wins and sticks; a snooze
 * wins only if it runs out later than the existing one.
 */
fun mergeAnswer(cur: AlarmAnswer?, new: AlarmAnswer): AlarmAnswer = when {
    cur?.state == DISMISSED -> cur
    // Stored with until = 0, because a dismissal never expires.
    new.state == DISMISSED -> new.copy(until = 0)
    // On equal expiry the existing answer is kept.
    cur != null && cur.until >= new.until -> cur
    else -> new
}

/**
 * Whether the attention banner should move to center screen right now: a repeat just
 * broke through ([fresh] / [ringNow]), or the fallback heartbeat elapsed while the banner
 * is [open] and [shown].
 */
fun alarmPullDue(sincePullMs: Long, shown: Boolean, open: Boolean, fresh: Boolean, ringNow: Boolean): Boolean =
    fresh || ringNow || (open && shown && sincePullMs >= ALARM_PULL_MS)

/** The snooze answer to store: now + [minutes], or [startMs] when no minutes are given. */
fun snoozeUntil(minutes: Int?, nowMs: Long, startMs: Long): Long = minutes?.let { nowMs + it * 60_000L } ?: startMs

/** Loudness/urgency knob 0..1: 0 from first ring, 1 at [ALARM_LOUDEST_MS]; clock-driven. */
fun alarmLevel(waitingMs: Long): Double = (waitingMs.toDouble() / ALARM_LOUDEST_MS).coerceIn(0.0, 1.0)

/** Re-ring interval shrinks as [alarmLevel] rises (never below [ALARM_REPEAT_MS] / 2). */
fun alarmRepeatMs(level: Double): Long = ALARM_REPEAT_MS - (ALARM_REPEAT_MS / 2 * level.coerceIn(0.0, 1.0)).roundToLong()

/** A repeat is due [sinceRingMs] after the previous one at [level] urgency. */
fun ringDue(sinceRingMs: Long, level: Double): Boolean = sinceRingMs >= alarmRepeatMs(level)

/**
 * Minutes before start at which the alarm fires: the event's own positive reminder, else
 * [lead] for remote events, else none.
 */
fun alarmMinutes(e: CalEvent, lead: Int): Int? = e.reminder?.takeIf { it > 0 } ?: if (e.remote) lead else null

/**
 * Own, timed, non-cancelled events whose alarm is due now and not answered, sorted, one
 * per reminder key and per occurrence. [msUntil] maps the first 16 characters of a start
 * or end to ms from now.
 */
fun dueAlarms(
    events: List<CalEvent>, nowMs: Long, lead: Int, answers: Map<String, AlarmAnswer>,
    msUntil: (String) -> Long
): List<CalEvent> = events.filter { e ->
    val r = alarmMinutes(e, lead)
    e.level == "own" && !e.allDay && r != null && e.start.length >= 16 && !CANCELLED.containsMatchIn(e.title) &&
            run {
                // A start that msUntil cannot map drops the event instead of ringing it.
                val ms = runCatching { msUntil(e.start.take(16)) }.getOrNull() ?: return@run false  // no false ring
                // An unmappable end counts as ending at the start.
                val toEnd = if (e.end.length >= 16) runCatching { msUntil(e.end.take(16)) }.getOrNull() ?: ms else ms
                val a = answers[reminderKey(e)]
                // Not over yet, shorter than a day, and inside this slot's window.
                toEnd > 0L && toEnd - ms < DAY_MS && ms <= r * 60_000L && when {
                    a?.state == DISMISSED -> false
                    a != null && a.state == SNOOZED && nowMs < a.until -> false
                    // An unanswered alarm more than 15 minutes past its start is dropped. An
                    // expired snooze still rings.
                    a == null && ms < -ALARM_MISSED_MS -> false  // forgotten-ancient guard
                    else -> true
                }
            }
}.sortedWith(compareBy({ it.start }, { it.level == "own" && !it.allDay }, { it.start.take(10) }))
 // One alarm per reminder key, and one per physical occurrence (same times and link or title).
 .distinctBy { reminderKey(it) }
 .distinctBy { e -> Triple(e.start, e.end, meetingUrl(e.location, e.notes) ?: e.title.trim().lowercase()) }

/** Compact relative time in minutes and hours. */
fun relTime(ms: Long): String {
    // roundToLong rounds half up, so 30,000 ms counts as 1 min. Example: 5,400,000 ms gives "1 h
    // 30 min".
    val m = (ms / 60_000.0).roundToLong()
    if (m < 1) return "less than a minute"
    if (m < 60) return "$m min"
    val h = m / 60; val r = m % 60
    return "$h h" + if (r > 0) " $r min" else ""
}

/** The join line: "Starting now" (within a minute of now, never a false "in 0 min"). */
fun alarmWhen(ms: Long): String = when {
    ms > 60_000L -> "Starts in " + relTime(ms)
    // Exactly 60,000 ms still reads "Starting now".
    ms > -60_000L -> "Starting now"       // within a minute of now: don't say "in 0 min"
    else -> "Started " + relTime(-ms) + " ago"
}

/** Start and end clock span, or the start alone. */
fun alarmSpan(e: CalEvent): String {
    val t = clock(e.start)
    return t + if (e.end.length >= 16 && e.end.take(16) != e.start.take(16)) " – " + clock(e.end) else ""
}

/**
 * The escalating reminder chime: bursts of three rising notes (784, 1175, 1568 Hz) that get
 * louder, brighter, longer-held and more numerous as [level] (0 gentle -> 1 loudest) rises.
 * Peak soft-clipped for headroom.
 */
fun alarmTone(level: Double, rate: Int = TONE_RATE): ShortArray {
    val s = level.coerceIn(0.0, 1.0)
    // At level 0.5: peak 0.725, edge about 0.083, hold 0.05 s, 3 bursts.
    val peak = 0.55 + 0.35 * s
    val edge = 0.25 * max(0.0, (s - 0.25) / 0.75)       // high harmonic creeps in past s=0.25
    val hold = 0.10 * s                                  // the note holds a touch longer (s)
    val bursts = 2 + (2 * s).roundToInt()                // more repeats as it gets angrier
    val noteLen = 0.50 + hold
    // Ends exactly where the final note of the last burst runs out: its start offset is (bursts -
    // 1) × 0.62 + 0.30 s.
    val total = ((bursts - 1) * 0.62 + 0.30 + noteLen) * rate
    // The +1 slot and the toInt truncations keep the last note's final sample in range. At level
    // 0.5, total is 2.09 s × 44100 = 92169 and the last write lands at 92168.
    val mix = DoubleArray(total.toInt() + 1)
    for (b in 0 until bursts) for ((freq, off) in listOf(784.0 to 0.0, 1175.0 to 0.15, 1568.0 to 0.30)) {
        val start = ((b * 0.62 + off) * rate).toInt()
        val n = (noteLen * rate).toInt()
        for (k in 0 until n) {
            val t = k.toDouble() / rate
            val env = when {
                // The attack rises from 0.0001 (-80 dB) to 1 in 15 ms. The decay falls back to
                // 0.0001 over 0.435 s, so the last 50 ms of each note stay silent.
                t < 0.015 -> 0.0001.pow(1 - t / 0.015)
                t < 0.015 + hold -> 1.0
                t < 0.45 + hold -> 0.0001.pow((t - 0.015 - hold) / 0.435)
                else -> 0.0
            }
            val ph = freq * t
            val phase = ph - floor(ph)                   // normalized to [0,1), exact
            val tri = 4 * abs(phase - 0.5) - 1           // triangle fundamental
            val sq = if (phase < 0.5) 1.0 else -1.0      // high harmonic for brightness
            mix[start + k] += env * (peak * tri + edge * sq)
        }
    }
    // Gain runs from 0.3 at level 0 to about 1.69 at level 1.
    val gain = 0.3 * 10.0.pow(0.75 * s)                  // overall loudness rises with level
    // tanh bounds each sample inside (-1, 1), so scaling by 31000 always stays within the Short
    // range and loud mixes soft-clip instead of wrapping.
    return ShortArray(mix.size) { tanh(mix[it] * gain).times(31000).roundToInt().toShort() }
}

/** 16-bit mono PCM wrapped in a minimal WAV header. */
fun pcmWav(pcm: ShortArray, rate: Int): ByteArray {
    val dataLen = pcm.size * 2
    val wav = ByteArray(44 + dataLen)
    fun put(at: Int, v: Int, n: Int) { for (j in 0 until n) wav[at + j] = ((v shr (8 * j)) and 0xff).toByte() }
    "RIFF".forEachIndexed { i, c -> wav[i] = c.code.toByte() }; put(4, 36 + dataLen, 4)
    "WAVEfmt ".forEachIndexed { i, c -> wav[8 + i] = c.code.toByte() }; put(16, 16, 4)
    // Format 1 (PCM), one channel, byte rate rate × 2, block align 2, 16 bits per sample, all
    // little-endian.
    put(20, 1, 2); put(22, 1, 2); put(24, rate, 4); put(28, rate * 2, 4); put(32, 2, 2); put(34, 16, 2)
    "data".forEachIndexed { i, c -> wav[36 + i] = c.code.toByte() }; put(40, dataLen, 4)
    // An arithmetic shift plus the 0xff mask writes the two's-complement low bytes for negative
    // samples.
    pcm.forEachIndexed { i, s -> put(44 + i * 2, s.toInt(), 2) }
    return wav
}

/** The mid-level reminder chime, as a 44-byte-header WAV. */
fun reminderChimeWav(): ByteArray = pcmWav(alarmTone(0.5), TONE_RATE)

/**
 * Reads the answers file: one "key state until at" per line. Lines that
 * cannot be read, and answers given three days ago or longer, are dropped.
 */
fun parseAnswers(text: String?, nowMs: Long): Map<String, AlarmAnswer> {
    if (text.isNullOrBlank()) return emptyMap()
    
    val horizon = nowMs - 3L * 24 * 3600 * 1000
    
    return text.split("\n").mapNotNull { line ->
        val parts = line.trim().split(" ")
        // split(" ") turns a double space into an empty field, so such a line is dropped too.
        if (parts.size != 4) return@mapNotNull null
        
        val state = parts[1].takeIf { it == "snoozed" || it == "dismissed" } ?: return@mapNotNull null
        val until = parts[2].toLongOrNull() ?: return@mapNotNull null
        val at = parts[3].toLongOrNull() ?: return@mapNotNull null
        
        // An answer given exactly three days ago (259_200_000 ms) is already dropped.
        if (at <= horizon) return@mapNotNull null
        // With a repeated key, toMap keeps the last line.
        parts[0] to AlarmAnswer(state, until, at)
    }.toMap()
}

/**
 * The round trip holds only while keys contain no spaces or line breaks.
 */
fun answersText(a: Map<String, AlarmAnswer>): String =
    a.entries.joinToString("\n", transform = ::answerLine)

// Self test of the alarm rules; returns the number of failed checks.
fun alarmCheck(): Int {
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
        title: String? = null,
        allDay: Boolean = false,
        linked: Boolean = false,
        url: String? = null,
    ) = CalEvent(
        id, null, 0, "", "", 0, "", "own", title ?: "t$id", url ?: "", "",
        start, end ?: start, allDay, start, "", lead, remote = linked,
    )

    // Milliseconds from nowLocal to a local time or date.
    fun msTo(t: String): Long = alarmCheckEpochMs(nowLocal, t)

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
        !due(m.copy(reminder = null))
                && !due(m.copy(reminder = 0))
                && !due(m.copy(level = "edit"))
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

// Scrolling list of sync rows followed by alarm cards; wide layouts get a fixed-width panel.
@Composable
private fun ReminderAlarmsContent(
    modifier: Modifier,
    wide: Boolean,
    sync: List<CalConnection>,
    cal: CalendarState,
    onOpen: () -> Unit,
    cards: List<CalEvent>,
    scope: CoroutineScope,
    nowMs: MutableState<Long>
) {
    // heightIn comes before verticalScroll so the visible area, not the content, is capped: at
    // most 640dp when wide and 420dp otherwise, with the rest scrolling.
    Column(
        modifier = modifier
            .then(
                if (wide) Modifier.padding(12.dp).width(380.dp)
                else Modifier.fillMaxWidth().padding(12.dp)
            )
            .heightIn(max = if (wide) 640.dp else 420.dp)
            .verticalScroll(rememberScrollState())
            .semantics { alarmListSemantics(this) },
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Sync rows are always placed above the alarm cards.
        for (c in sync) {
            SyncCard(
                c,
                !wide,
                {
                    cal.syncFix(c)
                    onOpen()
                },
                { cal.syncLater(c) }
            )
        }
        // Reading nowMs.value here ties every card's countdown to that state, so the list
        // recomposes whenever nowMs changes.
        for (e in cards) {
            AlarmCard(
                e,
                cal.msUntil(e.start, nowMs.value),
                onOpen,
                !wide,
                { m: Int? -> scope.launch { snoozeReminder(cal, e, m) } },
                { scope.launch { dismissReminder(cal, e) } },
                { url: String -> scope.launch { joinReminder(cal, e, url) } }
            )
        }
    }
}

// Replaces the card's semantics with its spoken date.
private fun alarmDateSemantics(date: String, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = shortDate(date)
}

private fun alarmCheckEpochMs(nowLocal: String, t: String): Long {
    // A time starting with "garbage" throws IllegalStateException before any parsing, so callers
    // must expect it.
    if (t.startsWith("garbage")) {
        throw IllegalStateException("x")
    }
    return alarmCheckMsTo(nowLocal, t)
}

// Milliseconds from the local time nowLocal to a local time or date.
internal fun alarmCheckMsTo(nowLocal: String, t: String): Long =
    Duration.between(LocalDateTime.parse(nowLocal), LocalDateTime.parse(if (t.length == 16) t else "${t}T00:00")).toMillis()

// Lets screen readers announce the card list as the reminders.
internal fun alarmListSemantics(receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = "Reminders"
}

// One "key state until at" line per stored answer.
internal fun answerLine(entry: Map.Entry<String, AlarmAnswer>): CharSequence {
    val (k, v) = entry
    // A null field is written as the text null rather than dropped.
    return "$k ${v.state} ${v.until} ${v.at}"
}

// Shows the calendar's alarms and sync warnings under the app theme and keeps the current time
// updated every second. Draws nothing when there are neither alarms nor sync warnings.
@Composable
fun ReminderAlarms(
    state: AppState,
    wide: Boolean,
    onOpen: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val cal = state.calendar
    val cards = cal.alarms
    val sync = cal.syncWarnings
    // Returning before the clock is set up means no per-second timer runs while there are neither
    // alarms nor sync warnings.
    if (cards.isEmpty() && sync.isEmpty()) return
    val nowMs = remember { mutableStateOf(Platform.now()) }
    // Keyed on Unit, so the loop starts once when this content enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            nowMs.value = Platform.now()
            // Each tick updates nowMs, which recomposes every AlarmCard with the new time.
            delay(ALARM_TICK_MS)
        }
    }
    // One scope is shared by all cards, and its work is cancelled when this composable leaves
    // composition.
    val scope = rememberCoroutineScope()
    LS3Theme(state.theme) {
        ReminderAlarmsContent(modifier, wide, sync, cal, onOpen, cards, scope, nowMs)
    }
}

// Calendar sync warning card: its message, the sign-in or settings button, and the remind-later button.
@Composable
private fun SyncCard(c: CalConnection, strong: Boolean, fix: () -> Unit, later: () -> Unit) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(20.dp)
    // Order matters: shadow precedes clip so the shadow isn't cut off, clip precedes background so
    // the fill follows the rounded shape, and padding comes last so it only insets content. A
    // strong card gets a deeper shadow and a 2dp accent border instead of a 1dp line.
    Column(
        Modifier
            .fillMaxWidth()
            .shadow(if (strong) 24.dp else 16.dp, shape)
            .clip(shape)
            .background(p.card)
            .border(if (strong) 2.dp else 1.dp, if (strong) p.accent else p.line, shape)
            .padding(start = 18.dp, top = 14.dp, end = 12.dp, bottom = 10.dp)
    ) {
        // An 11dp corner on a 22dp-high row is half the height, so the badge has fully round ends.
        Row(
            Modifier
                .height(22.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(p.accentTint)
                .padding(horizontal = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(6.dp).clip(CircleShape).background(p.accent))
            Text("Calendar not syncing", Modifier.padding(start = 6.dp), color = p.accent,
                fontSize = 12.sp, fontWeight = Wt.bold, maxLines = 1)
        }
        Text(
            syncProblemText(c),
            Modifier.padding(top = 8.dp, end = 6.dp),
            color = p.ink, fontSize = 15.sp, lineHeight = 21.sp
        )
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight gives this button all width left after the Later button; clickable
            // follows clip so the ripple stays inside the corners.
            Row(
                Modifier.weight(1f).height(46.dp)
                    .clip(RoundedCornerShape(14.dp)).background(p.fill)
                    .clickable(role = Role.Button, onClick = fix),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the exact status "signin" shows the sign-in label; every other status shows
                // Open settings.
                Text(
                    if (c.status == "signin") "Sign in again" else "Open settings",
                    color = p.onFill, fontSize = 15.sp, fontWeight = Wt.bold, maxLines = 1
                )
            }
            // The start padding sits before the clickable, so the 6dp gap isn't tappable. The 44dp
            // minimum height keeps the tap target usable, and the click label gives screen readers
            // a fuller action than "Later".
            Box(
                Modifier.heightIn(min = 44.dp).padding(start = 6.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClickLabel = "Remind me later", role = Role.Button, onClick = later)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center
            ) { Text("Later", color = p.muted, fontSize = 13.sp, fontWeight = Wt.semiBold, maxLines = 1) }
        }
    }
}

/** One reminder card: date block, time pill, title, join button and
 *  snooze / dismiss actions. */
@Composable
private fun AlarmCard(e: CalEvent, toStart: Long,
    onOpen: () -> Unit, strong: Boolean = false,
    snooze: (Int?) -> Unit, dismiss: () -> Unit,
    join: (String) -> Unit) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(20.dp)
    val meet = meetingUrl(e.location, e.notes)
    // The date fields below assume start begins with a yyyy-MM-dd layout: year at 0–4, month at
    // 5–7, day at 8–10. A shorter or differently shaped value makes substring or toInt throw
    // during composition.
    val ds = e.start.take(10)
    // Shadow comes before clip and background, so it is drawn outside the clipped card rather than
    // cut off by it.
    Column(Modifier.fillMaxWidth()
        // Strong cards get a deeper shadow and an accent border.
        .shadow(elevation = if (strong) 24.dp else 16.dp, shape = shape)
        .clip(shape).background(p.card).border(
            if (strong) 2.dp else 1.dp,
            if (strong) p.accent else p.line, shape)
        .padding(start = 18.dp, top = 12.dp, end = 12.dp, bottom = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Date block — accent tile, big day number
            Column(Modifier.padding(top = 6.dp).size(width = 44.dp, height = 48.dp)
                .clip(RoundedCornerShape(12.dp)).background(p.accentTint)
                // Read the block as month and day rather than a bare digit.
                .clearAndSetSemantics {
                    // Day 1 is used only to build a valid LocalDate, since only the month name is
                    // formatted. Locale.US keeps the spoken month in English, matching the English
                    // labels elsewhere on the card.
                    val mo = ds.substring(0, 4).toInt()
                        .let { java.time.LocalDate.of(it,
                            ds.substring(5, 7).toInt(), 1)
                            .format(java.time.format.DateTimeFormatter
                                .ofPattern("MMMM", Locale.US)) }
                    // The day goes through toInt, so a zero-padded "07" is read as "7".
                    contentDescription = "$mo, ${ds.substring(8, 10).toInt()}" },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                // Locale.ROOT keeps the upper-casing independent of the device locale.
                Text(shortDate(ds).take(3).uppercase(Locale.ROOT),
                    color = p.accent, fontSize = 10.sp, fontWeight = Wt.bold,
                    letterSpacing = .6.sp, lineHeight = 12.sp)
                // Parsing and printing drops the leading zero, so "07" shows as "7" under the
                // month.
                Text(ds.substring(8, 10).toInt().toString(), color = p.accent,
                    fontSize = 20.sp, fontWeight = Wt.bold, lineHeight = 22.sp)
            }
            // Context column — fixed 22dp time band and the span line;
            // the weight pushes the dismiss button to the right.
            Column(Modifier.weight(1f).padding(start = 12.dp, top = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Time band — an accent pill with a dot and the alarm time.
                Row(Modifier.height(22.dp).clip(RoundedCornerShape(11.dp))
                    .background(p.accentTint)
                    .padding(horizontal = 9.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(6.dp).clip(CircleShape).background(p.accent))
                    Text(alarmWhen(toStart),
                        modifier = Modifier.padding(start = 6.dp),
                        color = p.accent,
                        fontSize = 12.sp, fontWeight = Wt.bold, maxLines = 1)
                }
                // A blank calendar name falls back to the owner name. When both are blank, nothing
                // is appended, so the line never ends in a dangling " · ".
                Text(alarmSpan(e) + (e.calendarName.ifBlank { e.ownerName }
                    .let { if (it.isBlank()) "" else " · $it" }),
                    color = p.muted, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Dismiss is a 44dp tap target in the card's corner; the
            // visible control inside it is smaller and centred.
            Box(Modifier.align(Alignment.Top).size(44.dp).clip(CircleShape)
                .clickable(role = Role.Button, onClick = dismiss,
                    onClickLabel = "Dismiss reminder"),
                contentAlignment = Alignment.Center) {
                // Only the outer 44dp box is clickable; this 36dp circle is the drawn control.
                Box(Modifier.size(36.dp).clip(CircleShape).background(p.select),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Close, contentDescription = "Dismiss reminder",
                        tint = p.muted, modifier = Modifier.size(18.dp))
                }
            }
        }
        // Title — up to two lines; tapping it opens the calendar.
        Text(e.title.ifBlank { "(No title)" },
            modifier = Modifier.padding(top = 6.dp, end = 6.dp)
                .clickable(role = Role.Button, onClick = onOpen,
                    onClickLabel = "Open calendar")
                .heightIn(min = 44.dp)
                .wrapContentHeight(Alignment.CenterVertically),
            color = p.ink, fontSize = 18.sp, fontWeight = Wt.bold,
            lineHeight = 24.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
        // Join button, shown when a meeting link is found in the
        // location or notes.
        if (meet != null) {
            // Clip precedes clickable so the press ripple follows the rounded corners. meet is
            // non-null here and is passed as-is to join.
            Row(Modifier.padding(top = 6.dp, end = 6.dp).fillMaxWidth().height(46.dp)
                .clip(RoundedCornerShape(14.dp)).background(p.fill)
                .clickable(role = Role.Button,
                    onClickLabel = "Join ${e.title}") { join(meet) },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically) {
                // The icon has no description because the "Join meeting" text and the click label
                // already name the action.
                Icon(ChatIcons.camera, contentDescription = null,
                    tint = p.onFill, modifier = Modifier.size(18.dp))
                Text("Join meeting", modifier = Modifier.padding(start = 8.dp),
                    color = p.onFill, fontSize = 15.sp, fontWeight = Wt.bold,
                    maxLines = 1)
            }
        }
        // Snooze row — fixed snooze steps, then a text Dismiss action.
        Row(Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Snooze", color = p.muted, fontSize = 13.sp,
                modifier = Modifier.padding(end = 4.dp), maxLines = 1)
            // null stands for "at start" and is passed through to snooze unchanged; 5 and 10 are
            // minute counts.
            listOf(5, 10, null).forEach { m ->
                // "At start" needs a future start time; past it the chip
                // reads inactive and ignores taps.
                val enabled = m != null || toStart > 0L
                val chipShape = RoundedCornerShape(17.dp)
                // The outer 44dp box is the tap target and the inner 34dp box is the visible chip.
                // Both use the same shape so the ripple matches the chip.
                Box(Modifier.height(44.dp).padding(horizontal = 2.dp)
                    .clip(chipShape)
                    .clickable(enabled = enabled, role = Role.Button,
                        onClickLabel = when (m) { null -> "Snooze until it starts"
                            else -> "Snooze $m minutes" },
                        onClick = { snooze(m) }),
                    contentAlignment = Alignment.Center) {
                    Box(Modifier.height(34.dp).clip(chipShape)
                        .background(p.select).padding(horizontal = 11.dp),
                        contentAlignment = Alignment.Center) {
                        Text(when (m) {
                                null -> "At start"; else -> "$m min" },
                            color = if (enabled) p.ink else p.faint,
                            fontSize = 13.sp, fontWeight = Wt.semiBold,
                            maxLines = 1)
                    }
                }
            }
            // The weighted spacer pushes the text Dismiss action to the row's right end, whatever
            // the chip widths.
            Spacer(Modifier.weight(1f))
            // Text Dismiss action with a 44dp minimum tap height.
            Box(Modifier.heightIn(min = 44.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(role = Role.Button, onClick = dismiss,
                    onClickLabel = "Dismiss")
                .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center) {
                Text("Dismiss", color = p.muted, fontSize = 13.sp,
                    fontWeight = Wt.semiBold, maxLines = 1)
            }
        }
    }
}
