package ca.ls3.support

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.tanh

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
                    a == null && ms < -15 * 60_000L -> false  // forgotten-ancient guard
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
fun alarmTone(level: Double, rate: Int = 44100): ShortArray {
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
fun reminderChimeWav(): ByteArray = pcmWav(alarmTone(0.5), 44100)
