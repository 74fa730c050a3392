/*
 * Works on calendar data kept as plain strings: yyyy-MM-dd days and yyyy-MM-ddTHH:mm local times
 * become day or minute counts through epochDay and localMinutes, and dateOfEpochDay turns counts
 * back into days, so agenda rows, the next event, weekly busy time and overlap groups come from
 * integer arithmetic. Many comparisons use the strings directly, which orders correctly only
 * because these formats are fixed-width with zero-padded fields. JSON rows become CalEvent,
 * CalCalendar, CalConnection, CalShare and SharedOwner values through small readers that fill in
 * defaults and return null when a required key is missing. Other helpers decide when reminders may
 * run and how long to wait after failed reads, split a range into fetch windows, pick meeting
 * links out of text and word the sync status. calendarCheck and the two checks after it run fixed
 * cases and return how many failed.
 */
package ca.ls3.support

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Checks shape only: four, two and two digits with dashes, and matches requires the whole string
 * to fit.
 */
private val DAY_RE = Regex("\\d{4}-\\d{2}-\\d{2}")

// All-day events first, then by start, then by id.
private val DAY_ORDER: Comparator<CalEvent> = compareBy({ !it.allDay }, { it.start }, { it.id })

/**
 * Used as a guard before epochDay on outside text, because epochDay reads fixed positions and
 * would throw on a short or non-numeric string.
 */
private fun isDay(s: String) = DAY_RE.matches(s);

// Days since 1970-01-01 for a yyyy-MM-dd date (proleptic Gregorian, eras of 400 years).
fun epochDay(date: String): Long {
    // Fixed positions 0–4, 5–7 and 8–10, so the input must already have the yyyy-MM-dd shape; a
    // date-time also works because only the first ten characters are read.
    val y0 = date.substring(0, 4).toLong();
    val m = date.substring(5, 7).toInt();
    val d = date.substring(8, 10).toInt();
    // The year is counted from March, so January and February belong to the previous year; this
    // puts the leap day at the end of the year and gives the other months a fixed pattern of
    // lengths.
    val y = if (m <= 2) y0 - 1 else y0;
    // Floor division by 400: plain / truncates toward zero, so subtracting 399 first puts years -1
    // to -400 in era -1 instead of era 0.
    val era = (if (y >= 0) y else y - 399) / 400;
    val yoe = y - era * 400;
    // Months are renumbered March=0 through February=11, and (153*m+2)/5 gives the days before
    // each of them: 0, 31, 61, 92 and so on; the day of the month is then added.
    val doy = (153 * (if (m > 2) m - 3 else m + 9) + 2) / 5 + d - 1;
    // 146097 is the number of days in 400 Gregorian years (400*365 plus 97 leap days), yoe/4 -
    // yoe/100 adds the leap days inside the era, and 719468 moves the origin from the March-based
    // year 0 to 1970-01-01. For example, 1970-03-01 gives era 4, yoe 370 and doy 0, so 584388 +
    // 135050 + 92 - 3 - 719468 = 59, the days of January and February.
    return era * 146097 + yoe * 365 + yoe / 4 - yoe / 100 + doy - 719468;
}

// Inverse of epochDay: yyyy-MM-dd for a count of days since 1970-01-01.
fun dateOfEpochDay(days: Long): String {
    // Moves back to the March-based origin used by epochDay.
    val z = days + 719468;
    // Uses the same floor-division trick as epochDay, with 146096, so negative counts fall in the
    // earlier era.
    val era = (if (z >= 0) z else z - 146096) / 146097;
    val doe = z - era * 146097;
    // The correction terms remove the leap days before dividing by 365, so the last day of a leap
    // year or of the 400-year cycle is not counted into the next year.
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    // mp is the March-based month 0..11 and reverses the (153*m+2)/5 step of epochDay.
    val mp = (5 * doy + 2) / 153;
    val d = doy - (153 * mp + 2) / 5 + 1;
    // Months 10 and 11 are January and February of the following civil year, which is why 1 is
    // added to the year below.
    val m = if (mp < 10) mp + 3 else mp - 9;
    val y = yoe + era * 400 + (if (m <= 2) 1 else 0);
    // Padding keeps the fixed-width form that the text comparisons elsewhere depend on.
    return y.toString().padStart(4, '0') + "-" + m.toString().padStart(2, '0') + "-" +
        d.toString().padStart(2, '0');
}

/**
 * A negative n goes back in time; month, year and leap boundaries need no special case because the
 * work is done on day counts.
 */
fun addDays(date: String, n: Int): String = dateOfEpochDay(epochDay(date) + n);

// Minutes since 1970-01-01T00:00 for a local date or date-time.
fun localMinutes(t: String): Long =
    epochDay(t.substring(0, 10)) * 1440 +
        (if (t.length >= 16) t.substring(11, 13).toLong() * 60 + t.substring(14, 16).toLong() else 0L);

/**
 * Returns the last day an event occupies, never earlier than its first day.
 */
fun lastDay(e: CalEvent): String {
    val first = e.start.take(10);
    val end = e.end.take(10);
    // The end counts as exclusive when the event is all-day, or when a timed event ends exactly at
    // midnight after its start; an event from 23:00 to 00:00 the next day therefore stays on its
    // start day. The e.end > e.start test compares text and keeps an event that starts and ends at
    // the same midnight on that day.
    val before = e.allDay || (e.end.length >= 16 &&
        e.end.substring(11, 16) == "00:00" && e.end > e.start);
    val last = if (before) addDays(end, -1) else end;
    // A zero-length all-day event would otherwise end the day before it starts; the clamp keeps it
    // on its start day.
    return if (last < first) first else last;
}

/**
 * Builds one row per day from from to to inclusive, and each row lists the events that touch that
 * day.
 */
fun agendaDays(events: List<CalEvent>, from: String, to: String,
               today: String): List<CalDay> {
    // When from is after to, the day loop below never runs and the result is empty.
    if (!isDay(from) || !isDay(to)) return emptyList();
    val lo = epochDay(from);
    val hi = epochDay(to);
    // Each event is filed under every day it covers, clipped to the requested range, so a long
    // event adds one entry per visible day rather than per day of its whole length.
    val byDay = HashMap<Long, MutableList<CalEvent>>();
    for (e in events) {
        // Events with unreadable dates are skipped rather than thrown on.
        if (!isDay(e.start.take(10)) || !isDay(e.end.take(10))) continue;
        // When an event lies wholly outside the range, s is greater than en and the loop adds
        // nothing.
        val s = maxOf(epochDay(e.start.take(10)), lo);
        val en = minOf(epochDay(lastDay(e)), hi);
        for (d in s..en) byDay.getOrPut(d) { mutableListOf() }.add(e);
    }
    // Without a valid today, fold is the smallest Long, so no day counts as past.
    val fold = if (isDay(today)) epochDay(today) else Long.MIN_VALUE;
    val out = mutableListOf<CalDay>();
    var run = -1L;
    // Rows come out in date order because the days are walked in order; the HashMap is only used
    // for lookup.
    for (d in lo..hi) {
        val ev = byDay[d];
        // Empty past days fold into one row only when FOLD_PAST is on.
        if (FOLD_PAST && d < fold && ev == null) {
            if (run < 0L) run = d
            continue
        }
        if (run >= 0) { out += CalDay(dateOfEpochDay(run), emptyList(), dateOfEpochDay(d - 1)); run = -1 }
        // A day without events still gets a row, with an empty list.
        out += CalDay(dateOfEpochDay(d),
            ev?.sortedWith(DAY_ORDER) ?: emptyList())
    }
    if (run >= 0) out += CalDay(dateOfEpochDay(run), emptyList(), dateOfEpochDay(hi))
    return out;
}

/**
 * Picks the earliest timed event starting between now and withinMinutes later, both ends included;
 * an event that has already started gives a negative difference and is left out. At 08:00, a start
 * of 10:00 is 120 minutes away and counts, while 10:01 does not.
 */
fun upNextOf(events: List<CalEvent>, nowLocal: String,
             withinMinutes: Int = 120): CalEvent? {
    // Working in minutes since the epoch lets the window cross midnight without a special case.
    val now = localMinutes(nowLocal);
    // Ties on the start text are broken by id, so the result does not depend on list order.
    return events.filter {
        !it.allDay && localMinutes(it.start) - now in 0..withinMinutes.toLong()
    }.minWithOrNull(compareBy({ it.start }, { it.id }));
}

/**
 * An event counts as timed only if it is not all-day, its start carries a time of at least 16
 * characters, and both date parts are valid; this guards the localMinutes calls made after it.
 */
private fun timed(e: CalEvent) = !e.allDay && e.start.length >= 16 && isDay(e.start.take(10))
    && isDay(e.end.take(10));

/**
 * Taking the larger value turns an end written before the start into a zero-length event at the
 * start.
 */
private fun endMinutes(e: CalEvent) = maxOf(localMinutes(e.start), localMinutes(e.end));

/**
 * Picks the earliest-starting timed event that has not yet ended, so an event under way wins over
 * a later one.
 */
fun nextOf(events: List<CalEvent>, nowLocal: String): CalEvent? {
    val now = localMinutes(nowLocal);
    // The test is strict, so an event ending exactly now is already out.
    return events.filter { timed(it) && endMinutes(it) > now }
        .minWithOrNull(compareBy({ it.start }, { it.id }));
}

// Timed events of the Monday-to-Sunday week of [today] and the minutes they cover, overlaps counted once.
fun weekStats(events: List<CalEvent>, today: String): Pair<Int, Long> {
    // Day 0, 1970-01-01, was a Thursday, so (day + 3) mod 7 is 0 on Mondays, and the second mod
    // keeps the value non-negative for days before 1970. Subtracting it from today gives the
    // week's Monday; a Thursday gives 3 and steps back three days.
    val mon = addDays(today, -((((epochDay(today) + 3) % 7 + 7) % 7).toInt()));
    val sun = addDays(mon, 6);
    // An event belongs to the week by its start day only, so one starting late on Sunday counts in
    // full past midnight, and one from the previous Sunday does not count. Repeats with the same
    // id and occurrence count once.
    val wk = events.filter {
        timed(it) && it.start.take(10).let { d -> d >= mon && d <= sun }
    }.distinctBy { it.id to it.occ }
        .sortedBy { localMinutes(it.start) };
    // busy collects the union of the event intervals; s and e hold the span being merged, and -1
    // means there is none yet.
    var busy = 0L;
    var s = -1L;
    var e = -1L;
    for (x in wk) {
        val a = localMinutes(x.start);
        val b = endMinutes(x);
        // With events sorted by start, one that starts no later than the current end extends the
        // span, and touching counts as joined; otherwise the finished span is added and a new one
        // begins. For example, 09:00–12:00, 10:00–10:30 and 12:00–12:15 form one span of 195
        // minutes.
        if (s >= 0 && a <= e) { if (b > e) e = b } else {
            if (s >= 0) busy += e - s;
            s = a;
            e = b;
        }
    }
    // Adds the span still open when the loop ends.
    if (s >= 0) busy += e - s;
    // The first value counts distinct events, not merged spans.
    return wk.size to busy;
}

// Groups of two or more timed events that overlap within the next [days] days.
fun overlapsOf(events: List<CalEvent>, nowLocal: String,
               days: Int = 7): List<List<CalEvent>> {
    val now = localMinutes(nowLocal);
    val until = now + days * 1440L;
    // Events that have already ended are dropped, but one under way is kept, as is any starting
    // before until.
    val up = events.filter {
        timed(it) && endMinutes(it) > now && localMinutes(it.start) < until
    }.distinctBy { it.id to it.occ }
        .sortedWith(compareBy({ localMinutes(it.start) }, { it.id }));
    // Sweeps the events in start order. A group grows while each next event starts strictly before
    // the latest end seen in the group, so a chain forms even when its first and last events never
    // meet. For example, 11:00–11:45, 11:30–12:00 and 11:50–13:00 form one group, and 13:00–14:00
    // starts exactly at its end and begins a new one.
    val out = mutableListOf<List<CalEvent>>();
    var group = mutableListOf<CalEvent>();
    var groupEnd = Long.MIN_VALUE;
    for (x in up) {
        if (group.isNotEmpty() && localMinutes(x.start) < groupEnd) {
            group += x; groupEnd = maxOf(groupEnd, endMinutes(x));
        } else {
            // Only groups of two or more are kept; duplicates were already removed by distinctBy,
            // so a single occurrence cannot form a group with itself.
            if (group.size > 1) out += group;
            group = mutableListOf(x); groupEnd = endMinutes(x);
        }
    }
    // The last group has to be flushed after the loop.
    if (group.size > 1) out += group;
    return out;
}

/**
 * Splits whole minutes into hours and minutes: 45 gives "45 min", 120 gives "2 h", and 65 gives "1
 * h 05", where the minutes are padded only when hours are shown.
 */
fun durationText(minutes: Long): String {
    val h = minutes / 60; val m = minutes % 60;
    return when {
        h == 0L -> "$m min"
        m == 0L -> "$h h"
        else -> "$h h ${m.toString().padStart(2, '0')}"
    }
}

// Index of the last row on or before [date], or 0.
fun dayAt(days: List<CalDay>, date: String): Int =
    days.indexOfLast { it.date <= date }.coerceAtLeast(0);

/**
 * Joins the id and occurrence text with @, so each repeat of a series gets its own key.
 */
fun reminderKey(e: CalEvent) = "${e.id}@${e.occ}";

/**
 * Keeps lines that begin with a valid day followed by a space, dated yesterday or later; only a
 * lower bound is checked, so later days stay too.
 */
fun recentFired(lines: List<String>, today: String): List<String> {
    val floor = addDays(today, -1);
    // The length test comes first so that it[10] never reads past the end; a bare date of ten
    // characters is dropped.
    return lines.filter { it.length > 11 && it[10] == ' '
        && isDay(it.take(10)) && it.take(10) >= floor }
}

/**
 * All four must hold: user must be non-empty, and lists must name the same person, so reminders
 * are allowed only for a list loaded for the signed-in person.
 */
fun remindersMayRun(on: Boolean, signedIn: Boolean, user: String, lists: String): Boolean =
    on && signedIn && user.isNotEmpty() && lists == user;

/**
 * A reload is due when the loaded list belongs to someone else, including an empty loadedFor, or
 * when it is at least REMIND_RELOAD_MS old.
 */
fun reminderLoadDue(user: String, loadedFor: String, sinceLoadMs: Long): Boolean =
    loadedFor != user || sinceLoadMs >= REMIND_RELOAD_MS;

/**
 * Doubles from REMIND_EVERY_MS: one failure gives 30 s, two give 60 s, three give 120 s and four
 * give 240 s, while five would give 480 s and is cut to the REMIND_RELOAD_MS cap. The shift is
 * limited to 10, so a large fails count cannot push bits out of the Long.
 */
fun reminderRetryMs(fails: Int): Long =
    if (fails <= 0) 0L else minOf(REMIND_EVERY_MS shl minOf(fails - 1, 10), REMIND_RELOAD_MS);

// Splits from..to into back-to-back ranges of at most [max] days.
fun windows(from: String, to: String, max: Int = 90): List<Pair<String, String>> {
    // Each window starts the day after the previous one ends, so windows neither overlap nor leave
    // gaps. A range of 185 days with max 90 gives windows of 90, 90 and 5 days.
    val out = mutableListOf<Pair<String, String>>();
    var a = from;
    while (a <= to) {
        // The end is max - 1 days after a, so a window holds max days counting both ends; minOf
        // compares the strings as text.
        val b = minOf(addDays(a, max - 1), to);
        out += a to b;
        a = addDays(b, 1);
    }
    return out;
}

/**
 * The start stays within the last REACH_DAYS days up to today, or is today when none is given. The
 * end is at least 13 days after today and at most REACH_DAYS days after it. A start after today is
 * pulled back to today, and a start 1000 days back becomes today minus 730.
 */
fun keptRange(from: String, to: String, today: String): Pair<String, String> {
    val floor = addDays(today, -REACH_DAYS);
    val start = if (from.isEmpty()) today else from.coerceIn(floor, today);
    // An empty to sorts below any date, so it yields today plus 13.
    val end = maxOf(to, addDays(today, 13)).coerceAtMost(addDays(today, REACH_DAYS));
    return start to end;
}

/**
 * Keeps tz when it is non-empty and CalendarDates.inZone can convert a fixed sample time into it,
 * which rejects unusable zone names; otherwise it falls back to CalendarDates.zone().
 */
fun sendZone(tz: String): String =
    tz.takeIf { it.isNotEmpty() && CalendarDates.inZone("2026-01-01T00:00", it) != null }
        ?: CalendarDates.zone();

/**
 * A match stops at whitespace, angle brackets and double quotes; trailing punctuation is trimmed
 * afterwards.
 */
private val URL_RE = Regex("https?://[^\\s<>\"]+", RegexOption.IGNORE_CASE)
/**
 * Each host matches exactly or as a parent domain, so adding one here also admits its sub-domains.
 */
private val MEETING_HOSTS = listOf("teams.microsoft.com", "teams.live.com",
    "zoom.us", "zoomgov.com", "meet.google.com", "meet.videohost.example",
    "webex.com", "gotomeeting.com", "gotowebinar.com", "goto.com")

// First link in [texts] whose host is a known meeting service or a sub-domain of one.
fun meetingUrl(vararg texts: String): String? {
    // Texts are searched in the order given, and the links within each text in order; the first
    // hit returns at once.
    for (t in texts) for (m in URL_RE.findAll(t)) {
        // Trims punctuation that often follows a link in prose, so "?pwd=a." loses its final dot
        // and a link inside parentheses loses the ")".
        val u = m.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}', '\'');
        // Under the WHATWG URL rules a backslash acts like a slash in http links, so the host read
        // here could differ from the one actually opened; such links are skipped entirely.
        if (u.contains('\\')) continue;
        // The authority ends at the first /, ? or #, so a listed host appearing later in the path
        // or query is never looked at.
        val authEnd = u.substringAfter("://")
            .takeWhile { it != '/' && it != '?' && it != '#' };
        // Drops the user info up to the last @ and any port after the colon, so
        // "listed-host@other" yields other; lowercasing makes the match case-insensitive.
        val host = authEnd.substringAfterLast('@').substringBefore(':').lowercase();
        // The ".$it" suffix accepts sub-domains but rejects names that only end in the same
        // letters without a dot before them.
        if (MEETING_HOSTS.any { host == it || host.endsWith(".$it") })
            return u;
    }
    return null;
}

/**
 * Returns only JSON strings; a number or null under k gives null.
 */
internal fun JsonObject.str(k: String) = (get(k) as? JsonPrimitive)?.takeIf { it.isString }?.content;
/**
 * Reads the primitive's content, so both 5 and "5" give 5; JSON null has the content "null" and
 * gives null.
 */
internal fun JsonObject.int(k: String) = (get(k) as? JsonPrimitive)?.content?.toIntOrNull();
/**
 * True only for the content "true". A missing key or a non-primitive gives d, but JSON null is a
 * primitive and gives false rather than d.
 */
internal fun JsonObject.bool(k: String, d: Boolean = false) =
    (get(k) as? JsonPrimitive)?.content?.let { it == "true" } ?: d;
/**
 * A missing key or a non-array gives an empty list, and array items that are not objects are
 * dropped.
 */
internal fun JsonObject.rows(k: String) =
    (get(k) as? JsonArray ?: emptyList()).mapNotNull { it as? JsonObject };

internal fun JsonObject.long(k: String) = (get(k) as? JsonPrimitive)?.content?.toLongOrNull()
internal fun JsonObject.list(k: String) = rows(k)
// The same readers called with the object first.
@JvmName("strOf") internal fun str(o: JsonObject, k: String) = o.str(k)
@JvmName("intOf") internal fun int(o: JsonObject, k: String) = o.int(k)
@JvmName("rowsOf") internal fun rows(o: JsonObject, k: String) = o.rows(k)
@JvmName("listOf") internal fun list(o: JsonObject, k: String) = o.rows(k)
/**
 * No JvmName is needed here, because the extension bool takes a third Boolean and so has a
 * different JVM signature.
 */
internal fun bool(o: JsonObject, k: String) = o.bool(k)

/**
 * Returns null when id, calendar, owner or start is missing or unreadable, through ?: return null
 * inside the argument list; callers drop such rows with mapNotNull. end falls back to start, and
 * the other fields take fixed defaults.
 */
fun eventOf(o: JsonObject): CalEvent? = CalEvent(
    id = o.int("id") ?: return null,
    series = o.int("series"),
    calendar = o.int("calendar") ?: return null,
    calendarName = o.str("calendarName") ?: "",
    color = o.str("color") ?: "#DB39BE",
    owner = o.int("owner") ?: return null,
    ownerName = o.str("ownerName") ?: "",
    level = o.str("level") ?: "view",
    title = o.str("title") ?: "",
    location = o.str("location") ?: "",
    notes = o.str("notes") ?: "",
    start = o.str("start") ?: return null,
    end = o.str("end") ?: o.str("start") ?: return null,
    allDay = o.bool("allDay"),
    occ = o.str("occ") ?: "",
    rrule = o.str("rrule") ?: "",
    reminder = o.int("reminder"),
    seriesStart = o.str("seriesStart"),
    seriesEnd = o.str("seriesEnd"),
    tz = o.str("tz") ?: "",
    remote = o.bool("remote"),
    remoteSeries = o.bool("remoteSeries"),
    stale = o.bool("stale"));

/**
 * Only id is required; visible and canWrite default to true when absent, while stale defaults to
 * false.
 */
fun calendarOf(o: JsonObject): CalCalendar? = CalCalendar(
    id = o.int("id") ?: return null,
    name = o.str("name") ?: "",
    color = o.str("color") ?: "#DB39BE",
    visible = o.bool("visible", true),
    level = o.str("level") ?: "own",
    kind = o.str("kind") ?: "",
    connection = o.int("connection"),
    stale = o.bool("stale"),
    canWrite = o.bool("canWrite", true));

/**
 * id and provider are required; status defaults to "ok", and lastSync stays null when absent.
 */
fun connectionOf(o: JsonObject): CalConnection? = CalConnection(
    id = o.int("id") ?: return null,
    provider = o.str("provider") ?: return null,
    email = o.str("email") ?: "",
    status = o.str("status") ?: "ok",
    error = o.str("error") ?: "",
    lastSync = o.str("lastSync"),
)

/**
 * id and viewer are required; calendar may be null.
 */
internal fun shareOf(o: JsonObject): CalShare? = CalShare(
    id = o.int("id") ?: return null,
    viewer = o.int("viewer") ?: return null,
    viewerName = o.str("viewerName") ?: "",
    calendar = o.int("calendar"),
    calendarName = o.str("calendarName") ?: "",
    level = o.str("level") ?: "view")

/**
 * owner is required; calendars that calendarOf rejects are dropped without voiding the owner.
 */
internal fun sharedOwnerOf(o: JsonObject): SharedOwner? = SharedOwner(
    o.int("owner") ?: return null,
    o.str("ownerName") ?: "",
    o.rows("calendars").mapNotNull(::calendarOf))

// Milliseconds since the epoch for a UTC yyyy-MM-ddTHH:mm:ss time, or null.
fun utcMs(t: String): Long? {
    // Needs at least yyyy-MM-ddTHH:mm:ss and reads the time as UTC; anything after the seconds,
    // such as a trailing Z, is ignored.
    if (t.length < 19 || !isDay(t.take(10)) || t[10] != 'T') return null;
    // A non-numeric hour, minute or second gives null instead of throwing.
    val h = t.substring(11, 13).toLongOrNull() ?: return null
    val m = t.substring(14, 16).toLongOrNull() ?: return null
    val s = t.substring(17, 19).toLongOrNull() ?: return null
    // For example, "1970-01-01T00:00:01Z" is day 0 plus one second, which is 1000 ms.
    return (((epochDay(t.take(10)) * 24 + h) * 60 + m) * 60 + s) * 1000;
}

fun syncedText(lastSync: String?, nowMs: Long): String {
    // A missing or unreadable lastSync reads as waiting for the first sync.
    val t = lastSync?.let(::utcMs) ?: return "Waiting for the first sync";
    // Minutes are truncated, and a sync time after nowMs gives a negative count that still reads
    // as just now.
    val min = (nowMs - t) / 60_000;
    return when {
        min < 1 -> "Synced just now";
        min < 60 -> "Synced $min min ago";
        // Hours are truncated too, so 179 minutes shows "2 h ago". After a day the text names the
        // sync's UTC day, found with floorDiv so that times before 1970 still map to the right
        // day.
        min < 24 * 60 -> "Synced ${min / 60} h ago";
        else -> "Synced ${shortDate(dateOfEpochDay(Math.floorDiv(t, 86_400_000L)))}";
    }
}

// True once a new account of [provider] shows up, or one that needed a sign-in is ok again.
fun linkLanded(before: Map<Int, String>, now: List<CalConnection>, provider: String) =
    now.any { it.provider == provider && (it.id !in before ||
        before[it.id] == "signin" && it.status == "ok") }

/**
 * Shows a connection unless later holds a time still after nowMs. Once shown, "signin" counts at
 * once, while "error" counts only after SYNC_ERROR_GRACE_MS. The error's age runs from the last
 * good sync, else from the seen time, else from now, which never exceeds the grace, so a
 * never-synced error with no seen time stays hidden.
 */
fun syncProblems(conns: List<CalConnection>, nowMs: Long,
                 later: Map<Int, Long>,
                 seen: Map<Int, Long> = emptyMap()): List<CalConnection> =
    conns.filter { c ->
        if ((later[c.id] ?: 0L) > nowMs) return@filter false
        // Both tests are strict: a later time equal to nowMs no longer hides the card, and an
        // error exactly one grace old is not shown yet.
        when (c.status) {
            "signin" -> true
            "error" -> (c.lastSync?.let(::utcMs) ?: seen[c.id] ?: nowMs) <
                nowMs - SYNC_ERROR_GRACE_MS
            else -> false
        }
    }

fun syncKey(c: CalConnection) = "calsync-${c.id}";

/**
 * The error is trimmed and its trailing dots removed before one dot is added back, so "answered
 * 500." does not end with two; a blank error closes the sentence right after "could not sync".
 */
fun syncProblemText(c: CalConnection): String =
    if (c.status == "signin")
        "${providerName(c.provider)} asks you to sign in again for ${c.email}. Its events in Bridge are out of date until then."
    else "${c.email} could not sync${
        c.error.trim().trimEnd('.').let { if (it.isBlank()) "." else ": $it." }
    } Bridge keeps trying every 5 minutes."

internal const val ZONE_FILE = "cal-tz.txt";

const val SYNC_ERROR_GRACE_MS = 60 * 60_000L;

const val SYNC_LATER_MS = 4 * 60 * 60_000L;

internal const val CAL = "/api/app/calendar";

internal const val VIEW_FILE = "cal-view.txt";

val CAL_VIEWS = listOf("agenda", "week", "month")

private const val FOLD_PAST = false;

const val LINK_WAIT_MS = 120_000L;

const val LINK_POLL_MS = 4_000L;

const val LINK_NOT_SET_UP = "Calendar linking is not set up yet. Ask your Example Co contact.";

/**
 * How far before and after today keptRange lets the loaded range reach.
 */
internal const val REACH_DAYS = 730;

private const val FIRST_DAYS = 14;
internal const val MORE_DAYS = 14;

internal const val HIDDEN_FILE = "cal-hidden.txt"

internal const val FIRED_FILE = "cal-fired.txt";
internal const val ALARMS_FILE = "cal-alarms.txt";

internal const val ALARM_CFG_FILE = "cal-remind.txt";
internal const val TONE_RATE = 44100;
/**
 * First wait of the reminder backoff, doubled on each further failure.
 */
private const val REMIND_EVERY_MS = 30_000L;
/**
 * Serves both as the age at which a loaded list is reloaded and as the cap on the backoff.
 */
private const val REMIND_RELOAD_MS = 5 * 60_000L;


/**
 * ok prints the label of each failing case and counts it; the return adds the failures of the
 * three other checks, so 0 means everything passed.
 */
fun calendarCheck(): Int {
    var fails = 0;
    fun ok(what: String, cond: Boolean) { if (!cond) { println("calendar check FAIL: $what"); fails++ } }
    // Builds an event at level "own" with a reminder of 10 whose occurrence text equals its start,
    // so two calls with the same id and start are one occurrence.
    fun ev(id: Int, start: String, end: String = start, allDay: Boolean = false,
           title: String = "t$id") = CalEvent(id, null, 1, "Calendar", "#DB39BE",
        1, "Me", "own", title, "", "", start, end, allDay, start, "", 10);
    // Renders rows as two-digit days joined by spaces, adding "-dd" for a folded empty run, so a
    // whole agenda compares as one string.
    fun shape(days: List<CalDay>) = days.joinToString(" ") {
        it.date.takeLast(2) + (it.emptyThrough?.let { t -> "-" + t.takeLast(2) } ?: "")
    };
    val three = listOf(ev(1, "2026-10-19T09:00"), ev(2, "2026-10-20T09:00"),
        ev(3, "2026-10-23T09:00"));
    // The label carries the actual shape, so a failure shows what came out.
    ok("from today every day: " + shape(agendaDays(three, "2026-10-19", "2026-10-25", "2026-10-19")),
        shape(agendaDays(three, "2026-10-19", "2026-10-25", "2026-10-19")) == "19 20 21 22 23 24 25");
    val none = agendaDays(emptyList(), "2026-10-19", "2026-10-21", "2026-10-19");
    ok("empty agenda goes forward day by day: " + shape(none), shape(none) == "19 20 21" &&
        none.all { it.events.isEmpty() && it.emptyThrough == null });
    val pastDays = listOf(ev(1, "2026-10-19T09:00"), ev(2, "2026-10-21T09:00"));
    ok("past days too, one row each",
        shape(agendaDays(pastDays, "2026-10-19", "2026-10-23", "2026-10-22")) == "19 20 21 22 23");
    ok("today in the middle: every day before and after",
        shape(agendaDays(three, "2026-10-15", "2026-10-25", "2026-10-22"))
            == "15 16 17 18 19 20 21 22 23 24 25");
    ok("bad range", agendaDays(three, "x", "2026-10-25", "2026-10-19").isEmpty()
        && agendaDays(three, "2026-10-25", "2026-10-19", "2026-10-19").isEmpty());
    val events2 = listOf(ev(1, "2026-10-20T08:00", title = "Standup"),
        ev(2, "2026-10-20", "2026-10-21", true, "Holiday"),
        ev(3, "2026-10-20T07:30", title = "Early"));
    val mixed = agendaDays(events2, "2026-10-20", "2026-10-20", "2026-10-20");
    ok("all-day first, then by start",
        mixed.single().events.map { it.title } == listOf("Holiday", "Early", "Standup"));
    // Trip is all-day with an exclusive end and covers the first two rows only; Late ends at
    // midnight and stays on its start day, and Night runs past midnight onto the next day.
    val span = listOf(
        ev(1, "2026-10-18", "2026-10-21", true, "Trip"),
        ev(2, "2026-10-19T23:00", "2026-10-20T00:00", false, "Late"),
        ev(3, "2026-10-19T22:00", "2026-10-20T02:00", false, "Night"),
    );
    val sp = agendaDays(span, "2026-10-19", "2026-10-22", "2026-10-19");
    ok("multi-day events: " + shape(sp), shape(sp) == "19 20 21 22");
    ok("trip on 19 and 20 only, ends before 21",
        sp[0].events.any { it.title == "Trip" } && sp[1].events.any { it.title == "Trip" }
        && sp[1].events.none { it.title == "Late" } && sp[1].events.any { it.title == "Night" });
    ok("addDays month/year/leap", addDays("2026-10-31", 1) == "2026-11-01"
        && addDays("2026-12-31", 1) == "2027-01-01" && addDays("2028-02-28", 1) == "2028-02-29"
        && addDays("2027-02-28", 1) == "2027-03-01" && addDays("2026-03-01", -1) == "2026-02-28"
        && addDays("2026-10-19", 92) == "2027-01-19" && addDays("1970-01-01", 0) == "1970-01-01");
    // The second event has no id and must be dropped by mapNotNull.
    val j = Json.parseToJsonElement("""{"events":[{"id":5,"series":null,"calendar":2,
        "calendarName":"Calendar","color":"#DB39BE","owner":7,"ownerName":"Ann",
        "level":"own","title":"Stand‑up","location":"","notes":"x",
        "start":"2026-10-20","end":"2026-10-21","allDay":true,"occ":"2026-10-20",
        "rrule":"FREQ=DAILY","reminder":null,"seriesStart":"2026-10-18","seriesEnd":"2026-10-19"},
        {"title":"no id"}],
        "mine":[{"id":2,"name":"Calendar","color":"#DB39BE","visible":false}]}""") as JsonObject;
    val parsed = j.rows("events").mapNotNull(::eventOf);
    ok("parse event", parsed.size == 1 && parsed[0].id == 5 && parsed[0].series == null
        && parsed[0].allDay && parsed[0].reminder == null && parsed[0].end == "2026-10-21"
        && parsed[0].rrule == "FREQ=DAILY" && parsed[0].ownerName == "Ann"
        && parsed[0].seriesStart == "2026-10-18" && parsed[0].seriesEnd == "2026-10-19");
    // Removing both keys checks that absent series dates stay null instead of taking a default.
    ok("no series dates", eventOf(JsonObject(j.rows("events")[0] - "seriesStart" - "seriesEnd"))?.seriesStart == null);
    val mine = j.rows("mine").mapNotNull(::calendarOf).single();
    ok("parse calendar", !mine.visible && mine.level == "own");
    val soon = listOf(ev(1, "2026-10-20T10:00"), ev(2, "2026-10-20T08:30"),
        ev(3, "2026-10-20", "2026-10-21", true), ev(4, "2026-10-20T07:50"));
    // At 08:00, event 4 has already started and the all-day event is ignored, so 08:30 wins over
    // 10:00.
    ok("up next", upNextOf(soon, "2026-10-20T08:00")?.id == 2);
    ok("up next: exactly 120 min is in, 121 is out, started is out",
        upNextOf(listOf(ev(1, "2026-10-20T10:00")), "2026-10-20T08:00") != null &&
        upNextOf(listOf(ev(1, "2026-10-20T10:01")), "2026-10-20T08:00") == null &&
        upNextOf(listOf(ev(1, "2026-10-20T07:59")), "2026-10-20T08:00") == null);
    ok("up next across midnight",
        upNextOf(listOf(ev(1, "2026-10-21T00:30")), "2026-10-20T23:00")?.id == 1);
    ok("up next ignores all-day",
        upNextOf(listOf(ev(1, "2026-10-20", "2026-10-21", true)), "2026-10-20T00:00") == null);
    val at10 = ev(1, "2026-10-20T10:00", "2026-10-20T10:30");
    // Gives dueAlarms a function returning a local time's distance in milliseconds from the chosen
    // now, so each case fixes the current time without a clock.
    fun due(e: CalEvent, now: String) = dueAlarms(listOf(e), 0, 10, emptyMap()) {
        (localMinutes(it) - localMinutes(now)) * 60_000L }.isNotEmpty();
    ok("card from start-10, still up after the start (unanswered: 15 min)",
        due(at10, "2026-10-20T09:50") && due(at10, "2026-10-20T09:59")
        && due(at10, "2026-10-20T10:14") && !due(at10, "2026-10-20T10:16"));
    ok("no card before, at the end, after",
        !due(at10, "2026-10-20T09:49") && !due(at10, "2026-10-20T10:30")
        && !due(at10, "2026-10-19T10:00"));
    ok("a shared event never reminds", !due(at10.copy(level = "view"), "2026-10-20T09:55")
        && !due(at10.copy(level = "change"), "2026-10-20T09:55") && !due(at10.copy(level = "edit"), "2026-10-20T09:55"));
    ok("all-day never reminds", !due(ev(1, "2026-10-20", "2026-10-21", true), "2026-10-19T23:55")
        && !due(ev(1, "2026-10-20", "2026-10-21", true), "2026-10-20T00:00"));
    ok("reminder across midnight",
        due(ev(1, "2026-10-21T00:05", "2026-10-21T01:00"), "2026-10-20T23:55")
        && !due(ev(1, "2026-10-21T00:05", "2026-10-21T01:00"), "2026-10-20T23:54"));
    ok("longer reminders", due(at10.copy(reminder = 60), "2026-10-20T09:00")
        && !due(at10.copy(reminder = 60), "2026-10-20T08:59"));
    ok("the same occurrence twice shows once",
        dueAlarms(listOf(at10, at10.copy(title = "again")), 0, 10, emptyMap()) { 300_000L }.size == 1);
    ok("reminders run only for the signed-in person's own lists",
        remindersMayRun(true, true, "u1", "u1")
        && !remindersMayRun(true, false, "u1", "u1")
        && !remindersMayRun(false, true, "u1", "u1")
        && !remindersMayRun(true, true, "u1", "u0")
        && !remindersMayRun(true, true, "u1", "")
        && !remindersMayRun(true, true, "", ""));
    ok("a list is re-read for a new person, when stale, and again after a failed read",
        reminderLoadDue("u1", "u0", 0)
        && reminderLoadDue("u1", "", 0)
        && !reminderLoadDue("u1", "u1", 0)
        && !reminderLoadDue("u1", "u1", REMIND_RELOAD_MS - 1)
        && reminderLoadDue("u1", "u1", REMIND_RELOAD_MS)
        && reminderLoadDue("u1", "u1", Long.MAX_VALUE));
    // At five failures the doubled 480 s is cut to the 5-minute cap.
    ok("reminder reads back off in an outage: 30 s, 1, 2, 4, then 5 min",
        reminderRetryMs(0) == 0L
        && reminderRetryMs(1) == 30_000L
        && reminderRetryMs(2) == 60_000L
        && reminderRetryMs(3) == 120_000L
        && reminderRetryMs(4) == 240_000L
        && reminderRetryMs(5) == REMIND_RELOAD_MS
        && reminderRetryMs(500) == REMIND_RELOAD_MS);
    // 185 days split into windows of 90, 90 and 5 days.
    val w = windows("2026-07-19", "2027-01-19");
    ok("windows of at most 90 days, no gap, no overlap", w.size == 3
        && w.first().first == "2026-07-19" && w.last().second == "2027-01-19"
        && w.zipWithNext().all { (a, b) -> addDays(a.second, 1) == b.first }
        && w.all { epochDay(it.second) - epochDay(it.first) < 90 }
        && windows("2026-10-19", "2026-10-19") == listOf("2026-10-19" to "2026-10-19")
        && windows("2026-10-20", "2026-10-19").isEmpty());
    // Covers empty bounds, a range inside reach, an end inside reach, both ends beyond reach, and
    // a start after today.
    ok("a reload keeps the range, inside 2 years",
        keptRange("", "", "2026-10-19") == ("2026-10-19" to "2026-11-01")
        && keptRange("2026-09-01", "2026-12-01", "2026-10-19") == ("2026-09-01" to "2026-12-01")
        && keptRange("2026-01-01", "2027-06-01", "2026-10-19") == ("2026-01-01" to "2027-06-01")
        && keptRange("2024-01-01", "2029-01-01", "2026-10-19") == ("2024-10-19" to "2028-10-18")
        && keptRange("2026-10-25", "2026-10-26", "2026-10-19") == ("2026-10-19" to "2026-11-01"));
    val rcal = Json.parseToJsonElement("""{"id":4,"name":"Team","color":"#2563EB",
        "visible":true,"kind":"remote","connection":7,"stale":true,"canWrite":false}""") as JsonObject;
    val cal = calendarOf(rcal);
    ok("parse remote calendar and event",
        cal?.let { it.remote && it.connection == 7 && it.stale && !it.canWrite } == true
        && calendarOf(Json.parseToJsonElement("""{"id":1,"name":"Calendar"}""") as JsonObject)
        ?.let { !it.remote && it.connection == null && it.canWrite && !it.stale } == true
        && eventOf(Json.parseToJsonElement("""{"id":1,"calendar":2,"owner":3,
        "start":"2026-10-20T09:00","remote":true,"remoteSeries":true,"stale":false}""")
        as JsonObject)?.let { it.remote && it.remoteSeries && !it.stale } == true);
    val jc = Json.parseToJsonElement("""{"connections":[
        {"id":3,"provider":"google","email":"a@b.ca","status":"signin","error":"x","lastSync":null},
        {"id":4,"provider":"microsoft","email":"c@d.ca","status":"ok","error":"",
         "lastSync":"2026-10-20T13:58:00Z"},{"provider":"google"}]}""") as JsonObject;
    val cs = jc.rows("connections").mapNotNull(::connectionOf);
    ok("parse connections", cs.size == 2 && cs[0].status == "signin" && cs[0].lastSync == null
        && cs[1].lastSync == "2026-10-20T13:58:00Z");
    // run scopes the helper c and the fixed times to the sync-card cases.
    run {
        val t = utcMs("2026-10-28T14:00:00Z")!!;
        fun c(id: Int, status: String, last: String?) =
            CalConnection(id, "google", "a@b.ca", status, "Google answered 500.", last);
        val sign = c(1, "signin", "2026-10-27T14:35:00Z");
        val fresh = c(2, "error", "2026-10-28T13:30:00Z");
        val old = c(3, "error", "2026-10-28T12:30:00Z");
        val fine = c(4, "ok", "2026-10-28T13:59:00Z");
        // At the fixed now, fresh last synced 30 minutes ago and is still within the grace, old
        // synced 90 minutes ago and is past it, and sign shows regardless; fine has status ok.
        ok("sync card: sign-in at once, an error after an hour, never a good one",
            syncProblems(listOf(sign, fresh, old, fine), t, emptyMap()).map { it.id } == listOf(1, 3));
        val never = c(5, "error", null);
        ok("sync card: a never-synced error waits an hour from first seen",
            syncProblems(listOf(never), t, emptyMap(), mapOf(5 to t - 60_000)).isEmpty()
            && syncProblems(listOf(never), t, emptyMap(), mapOf(5 to t - 3_600_000L - 1)).size == 1
            && syncProblems(listOf(never), t, emptyMap()).isEmpty());
        ok("sync card: Later hides it until then",
            syncProblems(listOf(sign), t, mapOf(1 to t + 1)).isEmpty()
            && syncProblems(listOf(sign), t, mapOf(1 to t)).size == 1);
        ok("sync card text",
            syncProblemText(sign).startsWith("Google asks you to sign in again for a@b.ca.")
            && syncProblemText(old) == "a@b.ca could not sync: Google answered 500. Bridge keeps trying every 5 minutes.");
    }
    // The cases span 30 seconds (just now), 2 minutes, 3 hours, and more than a day, which shows a
    // date.
    val at14 = utcMs("2026-10-20T14:00:00Z")!!;
    ok("synced text", syncedText(null, at14) == "Waiting for the first sync"
        && syncedText("2026-10-20T13:59:30Z", at14) == "Synced just now"
        && syncedText("2026-10-20T13:58:00Z", at14) == "Synced 2 min ago"
        && syncedText("2026-10-20T11:00:00Z", at14) == "Synced 3 h ago"
        && syncedText("2026-10-18T09:00:00Z", at14) == "Synced Sun Oct 18"
        && syncedText("garbage", at14) == "Waiting for the first sync"
        && utcMs("1970-01-01T00:00:01Z") == 1000L);
    ok("link landed: a new account, a sign-in fixed; not an old one, not the other provider, not an error that cleared itself",
        linkLanded(emptyMap(), cs, "microsoft")
        && !linkLanded(mapOf(4 to "ok"), cs, "microsoft")
        && linkLanded(mapOf(4 to "signin"), cs, "microsoft")
        && !linkLanded(mapOf(4 to "error"), cs, "microsoft")
        && !linkLanded(mapOf(3 to "signin"), cs, "google")
        && !linkLanded(mapOf(3 to "signin", 4 to "ok"), cs, "google")
        && !linkLanded(mapOf(3 to "ok"), cs.take(1), "microsoft")
        && !linkLanded(mapOf(3 to "signin", 4 to "signin"), cs, "google"));
    val tzEvent = eventOf(Json.parseToJsonElement(
        """{"id":1,"calendar":2,"owner":3,"start":"2026-10-20T09:00","tz":"America/Toronto"}""")
        as JsonObject);
    ok("parse tz", tzEvent?.tz == "America/Toronto");
    // Expects yesterday's, today's and a later line to stay, while the older line, the short
    // lines, a one-digit day and a bare date go.
    val fired = recentFired(listOf("2026-10-18 1@a", "2026-10-19 2@b", "2026-10-20 3@c",
        "2026-10-21 4@d", "junk", "", "2026-10-2 5@e", "2026-10-20"), "2026-10-20");
    ok("fired file keeps today and yesterday only, drops junk",
        fired == listOf("2026-10-19 2@b", "2026-10-20 3@c", "2026-10-21 4@d"));
    ok("teams", meetingUrl("Join https://teams.microsoft.com/l/meetup-join/abc")
        ?.startsWith("https://teams.microsoft.com") == true);
    ok("own meet", meetingUrl("see https://meet.videohost.example/room1") != null);
    ok("not a meeting link", meetingUrl("https://example.com") == null);
    ok("zoom sub-domain, trailing dot",
        meetingUrl("Zoom: https://us02web.zoom.us/j/123456?pwd=a.")
            == "https://us02web.zoom.us/j/123456?pwd=a");
    ok("meet, webex, goto", meetingUrl("https://meet.google.com/abc-defg-hij") != null
        && meetingUrl("https://acme.webex.com/meet/ann") != null
        && meetingUrl("https://meet.goto.com/123") != null
        && meetingUrl("(https://global.gotomeeting.com/join/1)") == "https://global.gotomeeting.com/join/1");
    ok("look-alike hosts", meetingUrl("https://evilzoom.us/j/1",
        "https://zoom.us.evil.com/j/1", "https://meet.google.com@evil.com/x",
        "https://evil.com/?u=https://zoom.us/j/1",
        "https://evil.com\\@zoom.us/j/1",
        "https://evil.com\\\\zoom.us/j/1",
        "https://evil.com\\zoom.us/j/1") == null);
    ok("no link with a backslash",
        meetingUrl("https://zoom.us\\@evil.com/j/1") == null
        && meetingUrl("https://zoom.us\\j\\1", "https://zoom.us/j/2")
            == "https://zoom.us/j/2");
    ok("first match wins, later text is searched",
        meetingUrl("", "no link", "https://zoom.us/j/9 and https://meet.google.com/x")
            == "https://zoom.us/j/9");
    val wk = listOf(
        ev(1, "2026-10-19T09:00", "2026-10-19T10:00"),
        ev(2, "2026-10-19T09:30", "2026-10-19T10:30"),
        ev(3, "2026-10-25T23:00", "2026-10-26T01:00"),
        ev(4, "2026-10-21", "2026-10-22", true),
        ev(5, "2026-10-26T09:00", "2026-10-26T10:00"),
        ev(6, "2026-10-18T09:00", "2026-10-18T10:00"),
    );
    // In the Monday-to-Sunday week, 09:00–10:00 and 09:30–10:30 merge into 90 minutes, and
    // Sunday's 23:00–01:00 adds 120 although it runs past the week. That makes three events and
    // 210 minutes; the all-day event and those of the weeks before and after are left out.
    ok("week stats: ${weekStats(wk, "2026-10-21")}",
        weekStats(wk, "2026-10-21") == (3 to 210L)
        && weekStats(wk, "2026-10-19") == (3 to 210L)
        && weekStats(wk, "2026-10-25") == (3 to 210L)
        && weekStats(wk, "2026-10-26") == (1 to 60L)
        && weekStats(emptyList(), "2026-10-21") == (0 to 0L));
    // The 10:00 event lies inside the 09:00–12:00 one, and the 12:00 event touches its end, giving
    // one span of 195 minutes.
    ok("week stats: one inside another, back to back",
        weekStats(listOf(ev(1, "2026-10-20T09:00", "2026-10-20T12:00"),
            ev(2, "2026-10-20T10:00", "2026-10-20T10:30"),
            ev(3, "2026-10-20T12:00", "2026-10-20T12:15")), "2026-10-20") == (3 to 195L));
    ok("duration text", durationText(0) == "0 min" && durationText(45) == "45 min"
        && durationText(120) == "2 h" && durationText(270) == "4 h 30"
        && durationText(65) == "1 h 05");
    val ov = listOf(
        ev(1, "2026-10-20T11:00", "2026-10-20T11:45"),
        ev(2, "2026-10-20T11:30", "2026-10-20T12:00"),
        ev(3, "2026-10-20T11:50", "2026-10-20T13:00"),
        ev(4, "2026-10-20T13:00", "2026-10-20T14:00"),
        ev(5, "2026-10-20", "2026-10-21", true),
        ev(6, "2026-10-19T08:00", "2026-10-19T09:00"),
        ev(7, "2026-10-19T08:30", "2026-10-19T09:00"),
        ev(8, "2026-10-27T09:00", "2026-10-27T10:00"),
        ev(9, "2026-10-27T09:30", "2026-10-27T10:00"),
    );
    // At 10:00, events 6 and 7 have already ended, and 8 and 9 start after the seven-day limit.
    // Events 1, 2 and 3 chain into one group, and 4 starts exactly when that group ends.
    val groups = overlapsOf(ov, "2026-10-19T10:00").map { g -> g.map { it.id } };
    ok("overlaps: $groups", groups == listOf(listOf(1, 2, 3))
        && overlapsOf(emptyList(), "2026-10-19T10:00").isEmpty());
    val ml = listOf(
        ev(1, "2026-10-19T09:00", "2026-10-19T11:00"),
        ev(2, "2026-10-19T10:30", "2026-10-19T10:45"),
    );
    ok("overlaps: one under way still counts, the same occurrence twice does not",
        overlapsOf(ml, "2026-10-19T10:00").size == 1
        && overlapsOf(listOf(ev(1, "2026-10-19T11:00", "2026-10-19T12:00"),
            ev(1, "2026-10-19T11:00", "2026-10-19T12:00")), "2026-10-19T10:00").isEmpty());
    // At 11:40 event 1 is still under way, and at 11:46 event 2 is; at the last time, events 8 and
    // 9 end exactly then and count as over.
    ok("next: under way first, ended out, all-day out",
        nextOf(ov, "2026-10-20T11:40")?.id == 1
        && nextOf(ov, "2026-10-20T11:46")?.id == 2
        && nextOf(listOf(ev(5, "2026-10-20", "2026-10-21", true)), "2026-10-20T00:00") == null
        && nextOf(ov, "2026-10-27T10:00") == null);
    val dayRows = agendaDays(three, "2026-10-15", "2026-10-25", "2026-10-19");
    // The rows run over eleven days starting at index 0; a date after the last row gives index 10,
    // and a date before the first gives -1, which is raised to 0.
    ok("day at",
        dayAt(dayRows, "2026-10-16") == 1
        && dayAt(dayRows, "2026-10-19") == 4
        && dayAt(dayRows, "2026-10-22") == 7
        && dayAt(dayRows, "2026-10-30") == 10
        && dayAt(dayRows, "2026-10-01") == 0
        && dayAt(emptyList(), "2026-10-19") == 0);
    // The cases cover one day, the same month, a change of month, and a change of year, including
    // a range longer than one year.
    ok("range text: one day, same month, month change, year change",
        rangeText("2026-10-19", "2026-10-19") == "Oct 19, 2026"
        && rangeText("2026-10-19", "2026-10-24") == "Oct 19 \u2013 24, 2026"
        && rangeText("2026-10-29", "2026-11-03") == "Oct 29 \u2013 Nov 3, 2026"
        && rangeText("2026-12-29", "2027-01-03") == "Dec 29, 2026 \u2013 Jan 3, 2027"
        && rangeText("2026-01-01", "2027-01-05") == "Jan 1, 2026 \u2013 Jan 5, 2027");
    // Adds the failures of the edit, gate and alarm checks to this function's own.
    return fails + calendarEditCheck() + calendarGateCheck() + alarmCheck();
}

/**
 * The US locale keeps English day and month names whatever the device locale is.
 */
private val US_DAY = java.time.format.DateTimeFormatter.ofPattern("EEE MMM d", java.util.Locale.US)

/** A yyyy-MM-dd date as "Sun Oct 18". */
fun shortDate(date: String): String = java.time.LocalDate.parse(date.take(10)).format(US_DAY)

/** A local "yyyy-MM-ddTHH:mm" time as "10:08 AM". */
fun clock(t: String): String =
    java.time.LocalTime.parse(t.substring(11, 16)).format(java.time.format.DateTimeFormatter.ofPattern("h:mm a", java.util.Locale.US))

/** The span of days a view shows, naming each month and year only once: "Oct 19 – 24, 2026". */
fun rangeText(from: String, to: String): String {
    // LocalDate.parse throws on anything but an ISO date, so both arguments must be valid days.
    val f = java.time.LocalDate.parse(from); val t = java.time.LocalDate.parse(to)
    fun md(d: java.time.LocalDate) = d.format(java.time.format.DateTimeFormatter.ofPattern("MMM d", java.util.Locale.US))
    // The year test comes before the month test, so the same month in different years is not
    // written as one.
    return when {
        f == t -> "${md(f)}, ${f.year}"
        f.year != t.year -> "${md(f)}, ${f.year} \u2013 ${md(t)}, ${t.year}"
        // When both ends share a month and year, the end shows only its day, as in "Oct 19 – 24,
        // 2026".
        f.month == t.month -> "${md(f)} \u2013 ${t.dayOfMonth}, ${f.year}"
        else -> "${md(f)} \u2013 ${md(t)}, ${f.year}"
    }
}

/** The calendar provider's name as people know it. */
fun providerName(p: String): String = when (p) {
    "google" -> "Google"
    "microsoft" -> "Microsoft"
    else -> p.replaceFirstChar { it.uppercase() }
}

/** An edited time as it is saved in zone [tz]: a timed event moves from the shown zone, a day stays. */
internal fun saveInTz(ev: EventDraft, tz: String, t: String): String =
    if (ev.allDay || t.length < 16) t else CalendarDates.inZone(t.take(16), tz) ?: t

/** An answer given three days ago or longer; the answers file no longer keeps it. */
fun AlarmAnswer.expired(nowMs: Long): Boolean = at <= nowMs - 3L * 86_400_000

// Checks of the editor's save: times go out in the event's zone, days unchanged.
fun calendarEditCheck(): Int {
    // Saves the shared CalendarDates.chosen and sets a fixed zone so the results do not depend on
    // the device; the old value is put back after the cases so that later code sees it.
    val was = CalendarDates.chosen
    CalendarDates.chosen = "America/Toronto"
    val d = EventDraft(null, 1, "t", "2026-10-20T09:00", "2026-10-20T10:00", false, "", "", "", null)
    // Each case is true when it passes, and counting the false ones gives the failures.
    val fails = listOf(
        saveInTz(d, "Asia/Tokyo", d.start) == "2026-10-20T22:00",
        saveInTz(d, "America/Toronto", d.end) == "2026-10-20T10:00",
        saveInTz(d.copy(allDay = true), "Asia/Tokyo", "2026-10-20") == "2026-10-20",
    ).count { !it }
    CalendarDates.chosen = was
    if (fails > 0) println("calendar edit check FAIL: $fails")
    return fails
}

// Checks of what the answers file keeps: an answer lives three days from when it was given.
fun calendarGateCheck(): Int {
    // A fixed now keeps the results independent of the clock.
    val now = 1_000_000_000_000L
    // The second case expects an answer at the three-day limit to count as expired, which holds
    // because expired compares with <=; the third checks that a fresh answer survives being
    // written by answersText and read back by parseAnswers.
    val fails = listOf(
        !AlarmAnswer("snoozed", now + 60_000, now - 1_000).expired(now),
        AlarmAnswer("dismissed", 0, now - 3L * 86_400_000).expired(now),
        parseAnswers(answersText(mapOf("1@x" to AlarmAnswer("snoozed", 5, now))), now).keys == setOf("1@x"),
    ).count { !it }
    if (fails > 0) println("calendar gate check FAIL: $fails")
    return fails
}
