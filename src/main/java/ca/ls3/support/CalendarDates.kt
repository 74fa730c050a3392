package ca.ls3.support

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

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

/** The time-zone the calendar runs in: [sys] if the runtime lists its id, else UTC. */
internal fun portalZone(sys: ZoneId): ZoneId = if (sys.id in ZoneId.getAvailableZoneIds()) sys else ZoneId.of("UTC")

/**
 * Dev checks for the date arithmetic. This pins the epoch-day functions to
 * java.time's answer for every day from 1900 through 2200, and pins the labels
 * and the "now" stamp to their expected forms. Prints a line per failure,
 * nothing on success, and returns the number of failures.
 */
internal fun calendarDatesCheck(): Int {
    var fails = 0
    fun ok(what: String, cond: Boolean) {
        if (!cond) {
            println("calendar dates check FAIL: $what")
            fails++
        }
    }
    var bad = 0
    var d = LocalDate.of(1900, 1, 1)
    // Runs through 2200-12-31, about 110,000 days, crossing 1900, 2000, 2100 and 2200 so both
    // century leap-year rules are exercised.
    while (d.year < 2201) {
        val s = d.toString()
        // Each day must round-trip through epochDay, match java.time's epoch day, and land right
        // 37 days on and 3 days back, across month and year ends.
        if (dateOfEpochDay(epochDay(s)) != s || epochDay(s) != d.toEpochDay()
            || addDays(s, 37) != d.plusDays(37).toString() || addDays(s, -3) != d.minusDays(3).toString()
        ) bad++
        d = d.plusDays(1)
    }
    ok("epochDay/addDays agree with java.time ($bad days differ)", bad == 0)

    val today = "2026-10-19"                   // a Monday
    // The week runs Monday to Sunday: only later days this week get a weekday name, and even
    // yesterday gets the dated form.
    ok("labels", CalendarDates.dayLabel("2026-10-19", today) == "Today"
        && CalendarDates.dayLabel("2026-10-20", today) == "Tomorrow"
        && CalendarDates.dayLabel("2026-10-21", today) == "Wednesday"
        && CalendarDates.dayLabel("2026-10-25", today) == "Sunday"       // still inside the week
        && CalendarDates.dayLabel("2026-10-26", today) == "Mon Oct 26"   // next week
        && CalendarDates.dayLabel("2026-10-18", today) == "Sun Oct 18")  // last Sunday
    ok("plusDays", CalendarDates.plusDays("2026-10-19", 7) == "2026-10-26")

    // nowLocal — the "now" the calendar paints: minute precision, taken in the
    // portal zone.
    val at = java.time.LocalDateTime.parse("2026-10-20T08:05:59")
        .atZone(ZoneId.of(CalendarDates.zone())).toInstant().toEpochMilli()
    // Seconds are dropped, not rounded: 08:05:59 paints as 08:05.
    ok("nowLocal", CalendarDates.nowLocal(at) == "2026-10-20T08:05")

    // today(): the device date in the portal zone, and the zone stays a valid
    // id whatever the runtime knows.
    ok("today and zone", CalendarDates.today().matches(Regex("\\d{4}-\\d{2}-\\d{2}")) &&
        runCatching { ZoneId.of(CalendarDates.zone()) }.isSuccess)
    // A device zone the runtime doesn't list falls back to UTC; a listed one is kept.
    ok("an offset-style device zone runs the whole calendar in UTC",
        portalZone(ZoneId.of("GMT+05:00")).id == "UTC" &&
            portalZone(ZoneId.of("America/Toronto")).id == "America/Toronto" &&
            CalendarDates.today() == LocalDate.now(ZoneId.of(CalendarDates.zone())).toString())
    // The choosable zone is a zone, not the phone: the whole calendar runs in
    // it, an unknown one falls back, and the list is not the runtime's.
    val instant = Instant.parse("2026-10-20T00:00:00Z").toEpochMilli()
    val deviceNow = CalendarDates.nowLocal(instant)
    // chosen is shared state, so it is put back below for the later checks and the app.
    val was = CalendarDates.chosen
    CalendarDates.chosen = "Asia/Tokyo"
    ok("a chosen zone wins over the device's", CalendarDates.zone() == "Asia/Tokyo" && CalendarDates.today() == LocalDate.now(ZoneId.of("Asia/Tokyo")).toString())
    CalendarDates.chosen = "Mars/Base"                 // a value no catalog carries
    ok("an unknown chosen zone falls back to the device's", CalendarDates.zone() == CalendarDates.deviceZone())
    CalendarDates.chosen = was
    val zones = CalendarDates.zones()
    ok("zones", "America/Toronto" in zones && "US/Eastern" !in zones && zones.last() == "UTC")
    // 2026-10-20T00:00Z is 09:00 in Tokyo (UTC+9) and 20:00 the day before in Toronto (UTC-4 in
    // October). An unknown zone gives null here, while sendZone falls back to the current zone.
    ok("inZone", CalendarDates.inZone(deviceNow, "Asia/Tokyo") == "2026-10-20T09:00"
        && CalendarDates.inZone(deviceNow, "America/Toronto") == "2026-10-19T20:00"
        && CalendarDates.inZone(deviceNow, CalendarDates.zone()) == deviceNow && CalendarDates.inZone(deviceNow, "Mars/Base") == null
        && sendZone("Mars/Base") == CalendarDates.zone() && sendZone("") == CalendarDates.zone()
        && sendZone("Asia/Tokyo") == "Asia/Tokyo")

    // minutesUntil — whole minutes left before the start, negative once it has passed.
    val start = "2026-10-20T08:00"
    val startMs = java.time.LocalDateTime.parse(start).atZone(ZoneId.of(CalendarDates.zone())).toInstant().toEpochMilli()
    // 1,800,000 ms is 30 minutes, and 90,000 ms is 1.5, which counts as 1. One millisecond past
    // gives -1, so the count rounds down, not toward zero.
    ok("minutesUntil", CalendarDates.minutesUntil(start, startMs - 1_800_000) == 30L
        && CalendarDates.minutesUntil(start, startMs - 90_000) == 1L           // 1.5 minutes counts as 1
        && CalendarDates.minutesUntil(start, startMs) == 0L                    // starting now
        && CalendarDates.minutesUntil(start, startMs + 1) == -1L)              // a millisecond in: past

    return fails
}
