package ca.ls3.support

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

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
