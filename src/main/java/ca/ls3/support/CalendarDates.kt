package ca.ls3.support

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

// The device zone mapped to its canonical city's IANA zone, else the zone itself.
internal fun portalZone(sys: ZoneId): ZoneId {
    val nice = CanonicalTimeZones.displayLabel(sys.id)
    if (nice != sys.id) CanonicalTimeZones.ianaFor(nice)?.let { return ZoneId.of(it) }
    return sys
}

// Date + time-zone handling. Times are converted to the CHOSEN zone via java.time.
object CalendarDates {
    // The chosen IANA zone id — "" means follow the device zone.
    @Volatile var chosen: String = ""
    // Memoized resolved zone — keyed on the live system default AND the chosen id, so
    // it stays correct across zone changes while avoiding a re-parse on every call.
    @Volatile private var cached: Triple<ZoneId, String, ZoneId>? = null

    private fun zoneId(): ZoneId {
        val sys = ZoneId.systemDefault()
        // Read the volatile once so the cache check and the stored key use the same value even if
        // it changes mid-call.
        val chosen = this.chosen
        // Reuse only while both the device zone and the chosen id still match, so a device zone
        // change is picked up.
        cached?.let { if (it.first == sys && it.second == chosen) return it.third }
        // An empty or unparseable chosen id falls back to the device zone instead of throwing.
        val resolved = chosen.takeIf { it.isNotEmpty() }?.let { runCatching { ZoneId.of(it) }.getOrNull() }
            ?: portalZone(sys)
        cached = Triple(sys, chosen, resolved)
        return resolved
    }

    // The device zone's IANA id, mapped through portalZone.
    fun deviceZone(): String = portalZone(ZoneId.systemDefault()).id

    fun today(): String = LocalDate.now(zoneId()).toString()                    // YYYY-MM-DD in CHOSEN zone

    fun zone(): String = zoneId().id                                            // resolved IANA id

    // The zones offered for selection: every canonical-area IANA id, sorted, plus UTC.
    fun zones(): List<String> =
        ZoneId.getAvailableZoneIds()
            .filter { it.substringBefore('/', "") in ZONE_AREAS }
            .sorted() + "UTC"

    // An epoch ms rendered as "YYYY-MM-DDTHH:MM", in the chosen zone.
    fun nowLocal(ms: Long = System.currentTimeMillis()): String {
        val t = java.time.Instant.ofEpochMilli(ms).atZone(zoneId()).toLocalDateTime()
            .withSecond(0).withNano(0)
        return t.toString().take(16)
    }

    private val ZONE_AREAS = setOf(
        "Africa", "America", "Antarctica", "Arctic", "Asia",
        "Atlantic", "Australia", "Europe", "Indian", "Pacific",
    )

    // A YYYY-MM-DD date shifted by `n` days.
    fun plusDays(date: String, n: Int): String = addDays(date, n)

    fun inZone(local: String, tz: String): String? {
        // A local time (YYYY-MM-DDTHH:MM in the chosen zone) rendered in another zone; null if unparseable.
        return runCatching {
            // Throws on malformed input or an unknown zone id; runCatching turns that into null.
            val zdt = LocalDateTime.parse(local).atZone(zoneId()).withZoneSameInstant(ZoneId.of(tz))
            zdt.toLocalDateTime().toString().take(16)
        }.getOrNull()
    }

    // Day header: "Today"/"Tomorrow"/weekday within the week, else a short date.
    fun dayLabel(date: String, today: String): String {
        val d = LocalDate.parse(date); val t = LocalDate.parse(today)
        // Negative for past dates, which fall through to the short-date format.
        val diff = ChronoUnit.DAYS.between(t, d)
        return when {
            diff == 0L -> "Today"
            diff == 1L -> "Tomorrow"
            diff in 2..6 -> d.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
            else -> d.format(DateTimeFormatter.ofPattern("EEE MMM d", Locale.ENGLISH))
        }
    }

    fun minutesUntil(localStart: String, nowMs: Long = System.currentTimeMillis()): Long {
        // Whole minutes until a local wall-clock "YYYY-MM-DDTHH:MM", floored.
        return Math.floorDiv(msUntil(localStart, nowMs), 60_000)
    }
    fun msUntil(local: String, nowMs: Long = System.currentTimeMillis()): Long {
        // A wall time in a DST gap is shifted forward by the gap; in an overlap the earlier offset
        // is used.
        val zdt = LocalDateTime.parse(local).atZone(zoneId())
        val at = zdt.toInstant().toEpochMilli()
        return at - nowMs
    }
}
