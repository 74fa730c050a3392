/*
 * STAND-IN, not the real support portal: the portal's `/api/...` endpoints the support chat calls
 * (activation, sign-in, profile, calls, VPN enrolment, calendar, meetings, groups, files, the
 * support desk, and the people a company admin manages: `GET /api/app/manage/people` lists them
 * with each one's channels, `PUT /api/app/manage/people/{id}` sets those), on the same base URL as the homeserver replacement. Its state is read at start from
 * `portal.json`; companies, groups and support sessions get their Matrix spaces and rooms on the
 * homeserver then, and groups made later get theirs when made. No mail leaves this machine: each
 * message the portal would send is printed on the console and kept in [SupportPortal.mail].
 */
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.IgnoreTrailingSlash
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

typealias PortalRec = MutableMap<String, JsonElement>

/** The homeserver and the portal on one port, with their state read from [dir]'s `matrix.json` and `portal.json`. */
class SupportServers(dir: File) {
    val home = MatrixHome(File(dir, "matrix.json"))
    val portal = SupportPortal(home, File(dir, "portal.json"))
    fun service(port: Int) = StubService("Matrix homeserver and support portal", port) { module(this) }
    fun module(app: Application) = with(app) {
        install(IgnoreTrailingSlash)
        routing { home.routes(this); portal.routes(this) }
    }
}

class SupportPortal(private val home: MatrixHome, data: File?) : MxHttp() {
    private val cfg = read(data)
    private val lock = Any()
    private fun table(k: String) = cfg.objs(k).map { it.toMutableMap() }.toMutableList()
    private val accounts = table("accounts"); private val connects = table("connects"); private val companies = table("companies")
    private val groups = table("groups"); private val calendars = table("calendars"); private val events = table("events")
    private val shares = table("shares"); private val connections = table("connections"); private val alarms = table("alarms")
    private val meetings = table("meetings"); private val files = table("files"); private val sessions = table("sessions")
    private val reviews = table("reviews"); private val customers = table("customers"); private val enrolled = table("vpnDevices")
    private val blobs = HashMap<String, ByteArray>()
    private class Challenge(val connect: PortalRec, val code: String, val until: Long, var tries: Int = 0)
    private val challenges = HashMap<String, Challenge>()
    /** The messages the portal "sent", newest last: address to text. */
    val mail = ArrayList<Pair<String, String>>()
    private val meetBase = cfg.s("meet") ?: "https://meet.localhost"
    private val bot = home.addUser("portal", rid(24), null, "Support portal")

    init {
        accounts.forEach { home.addUser(it.s("user")!!, it.s("password") ?: rid(16), it.s("email"), it.s("name")) }
        files.forEach { f -> f.remove("text")?.let { blobs[f.s("ref")!!] = it.toString().trim('"').encodeToByteArray() } }
        companies.sortedBy { it.i("parent") ?: 0 }.forEach { makeSpace(it) }
        groups.filter { it.s("room") == null }.sortedBy { it.i("parent") ?: 0 }.forEach { makeGroupRoom(it) }
        sessions.filter { it.s("room") == null }.forEach { s ->
            val room = home.createRoom(bot, jo("name" to s.s("label"), "preset" to "private_chat",
                "creation_content" to jo("type" to if (s.b("relay")) "ca.ls3.support.relay" else "ca.ls3.support")))
            s["room"] = room.js()
            accounts.filter { it.b("desk") }.forEach { home.setMember(room, uid(it), "join") }
        }
    }

    override fun device(token: String?) = home.device(token)
    override fun errBody(e: MxErr) = jo("errcode" to "M_UNKNOWN", "error" to e.message)
    private fun fail(status: Int, msg: String): Nothing = throw MxErr(status, "", msg)
    private fun <T> tx(f: () -> T): T = synchronized(lock, f)
    private fun sendMail(to: String?, text: String) { mail += (to ?: "") to text; println("[portal] mail to $to: $text") }
    private fun nextId(t: List<PortalRec>) = (t.maxOfOrNull { it.i("id") ?: 0 } ?: 0) + 1
    private fun uid(a: Map<String, JsonElement>) = home.uid(a.s("user")!!)
    private fun account(id: Int?) = accounts.firstOrNull { it.i("id") == id }
    private fun name(id: Int?) = account(id)?.s("name") ?: ""
    private fun Req.acc(): PortalRec = accounts.firstOrNull { uid(it) == me && it.s("state") != "deactivated" && it.s("state") != "gone" }
        ?: fail(403, "This account has no access to the portal.")

    // ---- companies and their Matrix spaces ----

    private fun company(id: Int?) = companies.firstOrNull { it.i("id") == id }
    private fun role(co: Map<String, JsonElement>?, a: Int) = co?.o("members")?.s("$a")
    private fun mine(a: Int) = companies.filter { role(it, a) != null }
    private fun members(co: Map<String, JsonElement>) = co.o("members")?.keys?.mapNotNull { account(it.toInt()) }.orEmpty()
    private fun Req.member(id: Int?): PortalRec { val a = acc(); return company(id)?.takeIf { role(it, a.i("id")!!) != null } ?: fail(404, "No such company.") }

    private fun makeSpace(co: PortalRec) {
        val parent = company(co.i("parent"))
        val admins = members(co).filter { role(co, it.i("id")!!) == "admin" }.associate { uid(it) to 90 }
        val space = home.createRoom(bot, jo("name" to co.s("name"), "preset" to "private_chat", "creation_content" to jo("type" to "m.space"),
            "power_level_content_override" to jo("users" to admins + (bot to 100))))
        co["space"] = space.js()
        val channels = co.objs("channels").mapIndexed { n, ch ->
            val room = home.createRoom(bot, jo("name" to ch.s("name"), "preset" to "private_chat", "power_level_content_override" to
                jo("users" to admins + (bot to 100), "events_default" to if (ch.b("locked")) 50 else 0)))
            home.sendState(room, bot, "m.space.parent", space, jo("via" to listOf(home.server), "canonical" to true))
            home.sendState(space, bot, "m.space.child", room, jo("via" to listOf(home.server), "order" to "%03d".format(n)))
            ch.with("id" to (ch.i("id") ?: (n + 1)), "room" to room)
        }
        co["channels"] = channels.js()
        home.sendState(space, bot, "ca.ls3.company", "", jo("name" to co.s("name"), "status" to (co.s("status") ?: "normal"),
            "note" to co.s("note"), "color" to co.s("color"), "type" to co.s("type"), "own" to co.s("own"), "heading" to co.s("heading"),
            "parent" to parent?.s("space"), "parent_name" to parent?.s("name"),
            "sections" to channels.filter { it.s("section") != null }.associate { it.s("room") to it.s("section") }.js().toString(),
            "locked" to channels.filter { it.b("locked") }.map { it.s("room") }.js().toString()))
        members(co).forEach { a -> (listOf(space) + channels.map { it.s("room")!! }).forEach { home.setMember(it, uid(a), "join") } }
    }

    private fun makeGroupRoom(g: PortalRec) {
        val parent = groups.firstOrNull { it.i("id") == g.i("parent") }
        val co = company(g.i("company") ?: parent?.i("company"))!!
        g["company"] = co["id"]!!
        val space = co.s("space")!!
        val room = home.createRoom(bot, jo("name" to g.s("name"), "preset" to "private_chat", "initial_state" to listOf(
            jo("type" to "ca.ls3.group", "content" to jo("visibility" to (g.s("visibility") ?: "private"), "parent" to parent?.s("room"))),
            jo("type" to "m.space.parent", "state_key" to space, "content" to jo("via" to listOf(home.server))))))
        home.sendState(space, bot, "m.space.child", room, jo("via" to listOf(home.server)))
        g["room"] = room.js()
        g.strs("members").forEach { id -> account(id.toInt())?.let { home.setMember(room, uid(it), "join") } }
    }

    // ---- account ----

    private suspend fun Req.activate(): JsonObject {
        val b = body()
        return tx {
            val c = connects.firstOrNull { !it.b("used") && (b.s("token")?.let { t -> it.s("token") == t } ?: b.s("code")?.let { k -> it.s("code").equals(k, true) } ?: false) }
                ?: fail(404, "This connect link or code is not valid any more. Ask for a new one.")
            val a = account(c.i("account")) ?: fail(404, "This connect link or code is not valid any more. Ask for a new one.")
            if (a.s("state") == "deactivated" || a.s("state") == "gone") fail(403, "This account is closed.")
            val ch = b.s("challenge")
            if (ch == null) {
                val code = digits(6); val key = rid(24)
                challenges[key] = Challenge(c, code, now() + 10 * 60_000)
                sendMail(a.s("email"), "Your Communications Bridge code is $code. It works for 10 minutes.")
                return@tx jo("step" to "email", "challenge" to key, "email" to a.s("email"), "minutes" to 10)
            }
            val x = challenges[ch]?.takeIf { it.connect === c && it.until > now() } ?: fail(400, "This code has expired. Ask for a new one.")
            if (b.s("email_code")?.filter(Char::isDigit) != x.code) {
                if (++x.tries >= 5) challenges.remove(ch)
                fail(400, "That code is not right. Check the e-mail and try again.")
            }
            challenges.remove(ch); c["used"] = true.js(); a["state"] = "active".js()
            val (token, dev) = home.login(uid(a), null, b.s("device"))
            jo("user_id" to uid(a), "access_token" to token, "device_id" to dev)
        }
    }

    private suspend fun Req.signIn(): JsonObject {
        val b = body()
        return tx {
            val a = accounts.firstOrNull { it.s("email").equals(b.s("email")?.trim(), true) && it.s("password") == b.s("password") }
                ?: fail(403, "The e-mail or password is not right.")
            if (a.s("state") == "deactivated" || a.s("state") == "gone") fail(403, "This account is closed.")
            val (token, dev) = home.login(uid(a), null, b.s("device"))
            JsonObject((a.o("profile") ?: jo()) + jo("user_id" to uid(a), "access_token" to token, "device_id" to dev,
                "vpn" to b.o("vpn")?.let { enrol(a, it)["vpn"] }))
        }
    }

    private fun enrol(a: PortalRec, b: Map<String, JsonElement>): JsonObject {
        val cfgVpn = cfg.o("vpn") ?: fail(409, "The Bridge is not set up for this account.")
        b.s("code")?.let { if (it !in cfgVpn.strs("codes")) fail(403, "That code is not valid.") }
        val key = b.s("key") ?: fail(400, "No device key.")
        val d = enrolled.firstOrNull { it.s("key") == key } ?: mutableMapOf<String, JsonElement>().also {
            it["key"] = key.js(); it["account"] = a["id"]!!; it["address"] = "10.88.0.${enrolled.size + 2}/32".js(); enrolled += it
        }
        return jo("vpn" to JsonObject(cfgVpn - "codes").with("address" to d.s("address"), "key" to key, "use" to b.s("use")))
    }

    // ---- calendar ----

    private fun cal(id: Int?) = calendars.firstOrNull { it.i("id") == id }
    /** The level [a] has on calendar [c]: "own", a share's level, or null. */
    private fun level(a: Int, c: Map<String, JsonElement>) = if (c.i("owner") == a) "own" else
        shares.firstOrNull { it.i("viewer") == a && it.i("owner") == c.i("owner") && (it.i("calendar") == null || it.i("calendar") == c.i("id")) }?.s("level")
    private fun calOut(c: Map<String, JsonElement>, level: String) = JsonObject(c - "owner").with("level" to level,
        "canWrite" to (level != "view" && c.s("kind") != "remote"), "visible" to (c["visible"] ?: true.js()))
    private fun shareOut(s: Map<String, JsonElement>) = JsonObject(s).with("viewerName" to name(s.i("viewer")), "calendarName" to cal(s.i("calendar"))?.s("name"))
    private fun colleagues(a: Int) = jo("people" to mine(a).flatMap { members(it) }.distinctBy { it.i("id") }.filter { it.i("id") != a }
        .map { jo("id" to it.i("id"), "name" to it.s("name")) })

    private fun ldt(t: String): LocalDateTime = if (t.length <= 10) LocalDate.parse(t).atStartOfDay() else LocalDateTime.parse(t.take(16))
    private fun fmt(t: LocalDateTime, allDay: Boolean) = if (allDay) t.toLocalDate().toString() else t.toString().take(16)
    private fun zone(z: String?) = runCatching { ZoneId.of(z) }.getOrDefault(ZoneId.of("UTC"))
    private fun rule(r: String?) = (r ?: "").split(';').mapNotNull { it.split('=').takeIf { p -> p.size == 2 }?.let { p -> p[0].uppercase() to p[1] } }.toMap()

    /** The starts of an event's occurrences up to [last], by its RRULE (FREQ, INTERVAL, COUNT, UNTIL, BYDAY). */
    private fun starts(ev: Map<String, JsonElement>, last: LocalDate): List<LocalDateTime> {
        val start = ldt(ev.s("start")!!); val r = rule(ev.s("rrule"))
        val freq = r["FREQ"] ?: return listOf(start)
        val n = r["INTERVAL"]?.toLongOrNull() ?: 1; val count = r["COUNT"]?.toIntOrNull() ?: Int.MAX_VALUE
        // UNTIL is cut to its first eight characters and read as a date, and occurrences are then
        // compared by date only. So under an UNTIL that carries a time of day, every occurrence on
        // that day is kept. iCalendar instead ends the series at that exact instant.
        val until = r["UNTIL"]?.let { LocalDate.parse(it.take(8), DateTimeFormatter.BASIC_ISO_DATE) }
        // Each BYDAY entry keeps only its last two letters, so an ordinal form such as "1MO" or
        // "-1FR" means every Monday or every Friday here. iCalendar reads those as the first
        // Monday or the last Friday of the month or year.
        val days = r["BYDAY"]?.split(',')?.mapNotNull { d -> DayOfWeek.entries.firstOrNull { it.name.startsWith(d.takeLast(2)) } }?.toSet()
        val out = ArrayList<LocalDateTime>()
        var k = 0L
        // The loop stops after 5000 steps of the rule. A rule with neither COUNT nor UNTIL
        // therefore still ends, at the earlier of [last] and that step limit. iCalendar puts no
        // such bound on a rule.
        while (out.size < count && k < 5000) {
            // Every step is added to the original start rather than to the previous occurrence. A
            // monthly rule from the 31st therefore gives the 31st, then the 28th or 29th of
            // February, then the 31st of March. java.time's plusMonths clamps to the month's last
            // day, whereas iCalendar skips months that have no such date. Any FREQ other than
            // DAILY, WEEKLY or MONTHLY, including HOURLY, MINUTELY and SECONDLY, is stepped by
            // years here.
            val base = when (freq) { "DAILY" -> start.plusDays(k * n); "WEEKLY" -> start.plusWeeks(k * n); "MONTHLY" -> start.plusMonths(k * n); else -> start.plusYears(k * n) }
            val week = base.minusDays(base.dayOfWeek.value - 1L)
            // BYDAY is expanded only for WEEKLY rules, over a Monday-first week, and days before
            // the series start are dropped. For DAILY, MONTHLY and YEARLY rules the day list is
            // ignored and each step gives one start. iCalendar also lets BYDAY limit or expand
            // those frequencies.
            val cands = if (freq == "WEEKLY" && days != null) (0..6L).map { week.plusDays(it) }.filter { it.dayOfWeek in days && it >= start } else listOf(base)
            for (c in cands) {
                if (until != null && c.toLocalDate() > until || c.toLocalDate() > last) return out
                if (out.size < count) out += c
            }
            k++
        }
        return out
    }

    /** The occurrences of the events of calendars [cals] over the days [from]..[to], shown in [z]. */
    private fun expand(a: Int, cals: List<Map<String, JsonElement>>, from: LocalDate, to: LocalDate, z: ZoneId): List<JsonObject> = events.mapNotNull { ev ->
        val c = cals.firstOrNull { it.i("id") == ev.i("calendar") } ?: return@mapNotNull null
        val allDay = ev.b("allDay"); val tz = zone(ev.s("tz")); val len = Duration.between(ldt(ev.s("start")!!), ldt(ev.s("end") ?: ev.s("start")!!))
        fun shown(t: LocalDateTime) = if (allDay) t else t.atZone(tz).withZoneSameInstant(z).toLocalDateTime()
        val repeats = ev.s("rrule").orEmpty().isNotEmpty()
        starts(ev, to.plusDays(1)).filter { fmt(it, allDay) !in ev.strs("exdates") }.mapNotNull { occ ->
            val s = shown(occ); val e = shown(occ.plus(len))
            if (s.toLocalDate() > to || (e <= from.atStartOfDay() && s < from.atStartOfDay())) return@mapNotNull null
            JsonObject(ev - "exdates").with("calendarName" to c.s("name"), "color" to c.s("color"), "owner" to c.i("owner"),
                "ownerName" to name(c.i("owner")), "level" to level(a, c), "start" to fmt(s, allDay), "end" to fmt(e, allDay), "occ" to fmt(occ, allDay),
                "seriesStart" to if (repeats) fmt(shown(ldt(ev.s("start")!!)), allDay) else null,
                "seriesEnd" to if (repeats) fmt(shown(ldt(ev.s("start")!!).plus(len)), allDay) else null, "remote" to (c.s("kind") == "remote"))
        }
    }.flatten()

    private fun eventFields(b: JsonObject) = listOf("calendar", "title", "start", "end", "allDay", "tz", "location", "notes", "rrule", "reminder")
        .filter { it in b }.associateWith { b[it]!! }
    private fun Req.writable(a: Int, calId: Int?): PortalRec = cal(calId)?.takeIf { level(a, it).let { l -> l != null && l != "view" } && it.s("kind") != "remote" }
        ?: fail(403, "You cannot change events in this calendar.")
    private fun untilBefore(ev: PortalRec, occ: String) {
        val r = rule(ev.s("rrule")) - "COUNT" + ("UNTIL" to ldt(occ).toLocalDate().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE))
        ev["rrule"] = r.entries.joinToString(";") { "${it.key}=${it.value}" }.js()
    }

    private fun Route.calendar(G: HttpMethod, P: HttpMethod, U: HttpMethod, D: HttpMethod) {
        ep(G, "calendars") { tx { val a = acc().i("id")!!
            jo("mine" to calendars.filter { it.i("owner") == a }.map { calOut(it, "own") },
                "shared" to shares.filter { it.i("viewer") == a }.map { it.i("owner")!! }.distinct().map { o ->
                    jo("owner" to o, "ownerName" to name(o), "calendars" to calendars.filter { it.i("owner") == o }.mapNotNull { c -> level(a, c)?.let { calOut(c, it) } }) },
                "sharedByMe" to shares.filter { it.i("owner") == a }.map(::shareOut)) } }
        ep(U, "calendars/{id}") { val b = body(); tx { val c = cal(p("id").toIntOrNull())?.takeIf { it.i("owner") == acc().i("id") } ?: fail(404, "No such calendar.")
            listOf("name", "color", "visible").forEach { k -> b[k]?.let { c[k] = it } }; JsonObject(c) } }
        ep(G, "events") { tx { val a = acc().i("id")!!; val owner = q("owner")?.toIntOrNull()
            val cals = calendars.filter { c -> if (owner == null) c.i("owner") == a else c.i("owner") == owner && level(a, c) != null }
            jo("events" to expand(a, cals, LocalDate.parse(q("from")), LocalDate.parse(q("to")), zone(q("tz")))) } }
        ep(P, "events") { val b = body(); tx { val a = acc().i("id")!!; writable(a, b.i("calendar"))
            val ev = eventFields(b).toMutableMap(); ev["id"] = nextId(events).js(); events += ev; JsonObject(ev) } }
        ep(U, "events/{id}") { val b = body(); tx { val a = acc().i("id")!!
            val ev = events.firstOrNull { it.i("id") == p("id").toIntOrNull() } ?: fail(404, "No such event.")
            writable(a, ev.i("calendar")); writable(a, b.i("calendar") ?: ev.i("calendar"))
            val occ = q("occ"); val fields = eventFields(b)
            when (if (occ == null || ev.s("rrule").isNullOrEmpty()) "all" else q("scope")) {
                "one" -> { ev["exdates"] = (ev.strs("exdates") + occ!!).js(); events += (fields + mapOf("id" to nextId(events).js(), "series" to ev["id"]!!, "rrule" to "".js())).toMutableMap() }
                "following" -> { untilBefore(ev, occ!!); events += (fields + ("id" to nextId(events).js())).toMutableMap() }
                else -> {
                    val oldStart = ldt(ev.s("start")!!)
                    ev.putAll(fields)
                    if (occ != null && b.s("start") != null) {
                        val s = oldStart.plus(Duration.between(ldt(occ), ldt(b.s("start")!!)))
                        val len = Duration.between(ldt(b.s("start")!!), ldt(b.s("end") ?: b.s("start")!!))
                        ev["start"] = fmt(s, ev.b("allDay")).js(); ev["end"] = fmt(s.plus(len), ev.b("allDay")).js()
                        ev["exdates"] = ev.strs("exdates").map { fmt(ldt(it).plus(Duration.between(oldStart, s)), ev.b("allDay")) }.js()
                    }
                }
            }
            jo() } }
        ep(D, "events/{id}") { tx { val a = acc().i("id")!!
            val ev = events.firstOrNull { it.i("id") == p("id").toIntOrNull() } ?: fail(404, "No such event.")
            writable(a, ev.i("calendar")); val occ = q("occ")
            when (if (occ == null || ev.s("rrule").isNullOrEmpty()) "all" else q("scope")) {
                "one" -> ev["exdates"] = (ev.strs("exdates") + occ!!).js()
                "following" -> untilBefore(ev, occ!!)
                else -> events.removeIf { it === ev || it.i("series") == ev.i("id") }
            }
            jo() } }
        ep(P, "shares") { val b = body(); tx { val a = acc().i("id")!!
            if (b.i("viewer") == null || account(b.i("viewer")) == null) fail(404, "No such person.")
            b.i("calendar")?.let { cal(it)?.takeIf { c -> c.i("owner") == a } ?: fail(404, "No such calendar.") }
            val s = shares.firstOrNull { it.i("owner") == a && it.i("viewer") == b.i("viewer") && it.i("calendar") == b.i("calendar") }
                ?: mutableMapOf("id" to nextId(shares).js(), "owner" to a.js(), "viewer" to b["viewer"]!!, "calendar" to (b["calendar"] ?: null.js())).also { shares += it }
            s["level"] = (b.s("level") ?: "view").js(); shareOut(s) } }
        ep(U, "shares/{id}") { val b = body(); tx { val s = shares.firstOrNull { it.i("id") == p("id").toIntOrNull() && it.i("owner") == acc().i("id") } ?: fail(404, "No such share.")
            s["level"] = (b.s("level") ?: "view").js(); shareOut(s) } }
        ep(D, "shares/{id}") { tx { val a = acc().i("id")!!; if (!shares.removeIf { it.i("id") == p("id").toIntOrNull() && it.i("owner") == a }) fail(404, "No such share."); jo() } }
        ep(G, "people") { tx { colleagues(acc().i("id")!!) } }
        ep(G, "meetings/people") { tx { colleagues(acc().i("id")!!) } }
        ep(G, "connections") { tx { val a = acc().i("id")!!; jo("connections" to connections.filter { it.i("account") == a }.map { JsonObject(it - "account") }) } }
        ep(D, "connections/{id}") { tx { val a = acc().i("id")!!; val id = p("id").toIntOrNull()
            if (!connections.removeIf { it.i("id") == id && it.i("account") == a }) fail(404, "No such connection.")
            val gone = calendars.filter { it.i("connection") == id && it.i("owner") == a }.map { it.i("id") }.toSet()
            calendars.removeIf { it.i("id") in gone }; events.removeIf { it.i("calendar") in gone }; jo() } }
        ep(P, "link") { val b = body(); val url = cfg.o("providers")?.s(b.s("provider") ?: "") ?: fail(409, "Calendar linking is not set up.")
            jo("url" to "$url?state=${rid(16)}") }
        ep(G, "alarms") { tx { val a = acc().i("id")!!; jo("alarms" to alarms.filter { it.i("account") == a }.map { JsonObject(it - "account") }) } }
        ep(P, "alarms") { val b = body(); tx { val a = acc().i("id")!!; val key = b.s("key") ?: fail(400, "No key.")
            alarms.removeIf { it.i("account") == a && it.s("key") == key }
            alarms += mutableMapOf("account" to a.js(), "key" to key.js(), "state" to (b.s("state") ?: "dismissed").js(), "until" to (b.l("until") ?: 0L).js()); jo() } }
    }

    // ---- meetings ----

    private fun meetLink() = "$meetBase/?m=${rid(12)}&p=${rid(16)}"
    private fun Req.meeting(b: JsonObject) = meetings.firstOrNull { it.s("meet") == b.s("meet") && it.s("room") == b.s("room") } ?: fail(404, "No such meeting.")
    private fun newMeeting(a: Int, co: Map<String, JsonElement>, subj: String, starts: Long, mins: Int, people: List<Int>, emails: List<String>) =
        mutableMapOf<String, JsonElement>("meet" to rid(10).js(), "room" to rid(10).js(), "company" to co["id"]!!, "subj" to subj.js(), "starts" to starts.js(),
            "mins" to mins.js(), "host" to a.js(), "invited" to people.js(), "emails" to emails.js(), "answers" to jo(), "link" to meetLink().js(),
            "host_link" to meetLink().js()).also { meetings += it }

    private fun Route.meet(P: HttpMethod) {
        ep(P, "") { tx { val a = acc().i("id")!!
            jo("meetings" to meetings.filter { m -> !m.b("cancelled") && (m.i("host") == a || a.toString() in m.strs("invited")) &&
                    (m.l("starts")!! + m.l("mins")!! * 60) * 1000 > now() }.sortedBy { it.l("starts") }.map { m ->
                val host = m.i("host") == a
                jo("meet" to m.s("meet"), "company" to company(m.i("company"))?.s("name"), "room" to m.s("room"), "subj" to m.s("subj"),
                    "starts" to m.l("starts"), "mins" to m.i("mins"), "host" to host, "link" to m.s("link"), "host_link" to if (host) m.s("host_link") else "",
                    "status" to if (host) "HOST" else m.o("answers")?.s("$a") ?: "NEEDS-ACTION", "invited" to m.a("invited").size + m.a("emails").size,
                    "coming" to m.o("answers")?.values?.count { it.toString().contains("ACCEPTED") }, "can_cancel" to host)
            }, "unavailable" to mine(a).filter { it.s("meet") == "false" }.map { it.s("space") }) } }
        ep(P, "answer") { val b = body(); tx { val a = acc().i("id")!!; val m = meeting(b)
            if (a.toString() !in m.strs("invited")) fail(403, "You are not invited to this meeting.")
            m["answers"] = JsonObject(m.o("answers")!! + ("$a" to (if (b.s("status") == "accept") "ACCEPTED" else "DECLINED").js())); jo() } }
        ep(P, "cancel") { val b = body(); tx { val a = acc().i("id")!!; val m = meeting(b)
            if (m.i("host") != a) fail(403, "Only the host can cancel this meeting.")
            m["cancelled"] = true.js()
            val to = m.strs("invited").mapNotNull { account(it.toInt())?.s("email") } + m.strs("emails")
            to.forEach { sendMail(it, "Cancelled: ${m.s("subj")}") }
            jo("told" to to.size) } }
        ep(P, "now") { val b = body(); tx { val a = acc().i("id")!!
            val co = companies.firstOrNull { it.s("space") == b.s("space") && role(it, a) != null } ?: fail(404, "No such company.")
            jo("link" to newMeeting(a, co, "Meet now", now() / 1000, 60, emptyList(), emptyList()).s("host_link")) } }
        ep(P, "new") { val b = body(); tx { val a = acc().i("id")!!
            val co = companies.firstOrNull { it.s("space") == b.s("space") && role(it, a) != null } ?: fail(404, "No such company.")
            val people = b.strs("people").mapNotNull { it.toIntOrNull() }
            val (ok, bad) = people.partition { role(co, it) != null && it != a }
            val (mails, wrong) = b.strs("emails").partition { Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it) }
            val m = newMeeting(a, co, b.s("subj") ?: "Meeting", b.l("starts") ?: (now() / 1000), b.i("mins") ?: 60, ok, mails)
            (ok.mapNotNull { account(it)?.s("email") } + mails).forEach { sendMail(it, "Invitation: ${m.s("subj")} ${m.s("link")}") }
            jo("invited" to ok.map { name(it) } + mails, "failed" to bad.map { name(it).ifEmpty { "#$it" } } + wrong) } }
    }

    // ---- groups ----

    private fun group(id: String) = groups.firstOrNull { it.i("id") == id.toIntOrNull() } ?: fail(404, "No such group.")
    private fun canManage(g: Map<String, JsonElement>, a: Int) = g.i("owner") == a || role(company(g.i("company")), a) == "admin"
    private fun Req.manage(g: Map<String, JsonElement>, a: Int) { if (!canManage(g, a)) fail(403, "Only the group's owner or a company admin can do that.") }
    private fun setMembers(g: PortalRec, ids: List<String>) {
        val before = g.strs("members").toSet(); g["members"] = ids.distinct().js()
        (before - ids.toSet()).forEach { id -> account(id.toInt())?.let { home.setMember(g.s("room")!!, uid(it), "leave") } }
        (ids.toSet() - before).forEach { id -> account(id.toInt())?.let { home.setMember(g.s("room")!!, uid(it), "join") } }
    }

    private fun Route.groupRoutes(G: HttpMethod, P: HttpMethod, U: HttpMethod, D: HttpMethod) {
        ep(G, "mine") { tx { val a = acc().i("id")!!
            jo("groups" to groups.filter { "$a" in it.strs("members") }.map { g -> jo("id" to g.i("id"), "room" to g.s("room"), "name" to g.s("name"),
                "visibility" to g.s("visibility"), "company" to g.i("company"), "canManage" to canManage(g, a), "parent" to g.i("parent")) },
                "companies" to mine(a).map { jo("id" to it.i("id"), "space" to it.s("space"), "name" to it.s("name"), "role" to role(it, a)) }) } }
        ep(G, "people") { tx { val co = member(q("company")?.toIntOrNull())
            jo("people" to members(co).map { jo("id" to it.i("id"), "name" to it.s("name"), "mxid" to uid(it), "role" to role(co, it.i("id")!!)) }) } }
        ep(G, "browse") { tx { val a = acc().i("id")!!; member(q("company")?.toIntOrNull())
            jo("groups" to groups.filter { it.i("company") == q("company")?.toIntOrNull() && it.s("visibility") == "public" && "$a" !in it.strs("members") }
                .map { jo("id" to it.i("id"), "name" to it.s("name"), "members" to it.a("members").size) }) } }
        ep(P, "") { val b = body(); tx { val a = acc().i("id")!!
            val parent = b.i("parent")?.let { group("$it") }
            val co = member(parent?.i("company") ?: b.i("company"))
            if (parent == null && role(co, a) !in setOf("member", "admin")) fail(403, "You cannot start groups in this company.")
            if (parent != null && !canManage(parent, a)) fail(403, "Only the group's owner or a company admin can do that.")
            val asked = b.strs("people").mapNotNull { it.toIntOrNull() }
            val ids = parent?.strs("members") ?: (listOf(a) + asked.filter { role(co, it) != null }).map { "$it" }
            val g = mutableMapOf("id" to nextId(groups).js(), "company" to co["id"]!!, "name" to (b.s("name") ?: "Group").js(), "owner" to a.js(),
                "visibility" to (parent?.s("visibility") ?: b.s("visibility") ?: "private").js(), "members" to ids.distinct().js())
            parent?.let { g["parent"] = it["id"]!! }
            groups += g; makeGroupRoom(g)
            jo("id" to g.i("id"), "room" to g.s("room"), "warnings" to asked.any { role(co, it) == null }) } }
        ep(D, "{id}") { tx { val a = acc().i("id")!!; val g = group(p("id")); manage(g, a)
            if (g.i("parent") == null) fail(400, "Only sub-groups can be removed.")
            setMembers(g, emptyList()); groups.remove(g)
            home.sendState(company(g.i("company"))!!.s("space")!!, bot, "m.space.child", g.s("room")!!, jo()); jo() } }
        ep(P, "{id}/join") { tx { val a = acc().i("id")!!; val g = group(p("id")); member(g.i("company"))
            if (g.s("visibility") != "public") fail(403, "This group is private.")
            setMembers(g, g.strs("members") + "$a"); jo("room" to g.s("room")) } }
        ep(P, "{id}/leave") { tx { val a = acc().i("id")!!; val g = group(p("id")); setMembers(g, g.strs("members") - "$a"); jo() } }
        ep(U, "{id}") { val b = body(); tx { val a = acc().i("id")!!; val g = group(p("id")); manage(g, a)
            val co = company(g.i("company"))
            b.s("name")?.let { g["name"] = it.js(); home.sendState(g.s("room")!!, bot, "m.room.name", "", jo("name" to it)) }
            val add = b.strs("add").filter { it.toIntOrNull()?.let { id -> role(co, id) != null } == true }
            setMembers(g, g.strs("members") + add - b.strs("remove").toSet())
            jo("warnings" to (add.size < b.a("add").size)) } }
    }

    // ---- files ----

    private fun entry(ref: String) = files.firstOrNull { it.s("ref") == ref } ?: fail(404, "That file is not there any more.")
    private fun channelRoom(co: Map<String, JsonElement>?, id: Int?) = co?.objs("channels")?.firstOrNull { it.i("id") == id }
    private fun sees(f: Map<String, JsonElement>, a: PortalRec): Boolean {
        val id = a.i("id")!!; val co = company(f.i("company"))
        return when {
            role(co, id) == null -> false
            role(co, id) == "admin" || f.i("by") == id -> true
            else -> when (f.s("visibility")) {
                "channel" -> channelRoom(co, f.i("channel"))?.s("room")?.let { uid(a) in home.members(it) } == true
                "people" -> "$id" in f.strs("people")
                "private" -> false
                else -> true
            } && (f.s("folder").isNullOrEmpty() || files.firstOrNull { it.s("ref") == f.s("folder") }?.let { sees(it, a) } != false)
        }
    }
    private fun manages(f: Map<String, JsonElement>, a: Int) = f.i("by") == a || role(company(f.i("company")), a) == "admin"
    private fun entryOut(f: Map<String, JsonElement>, a: Int) = JsonObject(f - "isFolder" - "folder").with("companyName" to company(f.i("company"))?.s("name"),
        "by" to name(f.i("by")), "canManage" to manages(f, a), "channelName" to channelRoom(company(f.i("company")), f.i("channel"))?.s("name"),
        "people" to f.strs("people").mapNotNull { account(it.toInt()) }.map { jo("id" to it.i("id"), "name" to it.s("name"), "mxid" to uid(it), "role" to "member") })
    private fun used(co: Int?) = files.filter { it.i("company") == co }.sumOf { it.l("size") ?: 0 }
    private fun share(f: PortalRec, vis: String?, channel: Int?, people: List<String>) {
        f["visibility"] = (vis ?: "company").js(); f.remove("channel"); f.remove("people")
        if (vis == "channel") channel?.let { f["channel"] = it.js() }
        if (vis == "people") f["people"] = people.js()
    }
    private fun newEntry(a: Int, co: Int, name: String, folder: String, isFolder: Boolean) = mutableMapOf<String, JsonElement>("ref" to rid(12).js(),
        "company" to co.js(), "name" to name.js(), "folder" to folder.js(), "isFolder" to isFolder.js(), "by" to a.js(), "at" to Instant.now().toString().js())
    private fun listing(a: PortalRec, fs: List<Map<String, JsonElement>>, path: List<Map<String, JsonElement>>, canAdd: Boolean) = jo(
        "folders" to fs.filter { it.b("isFolder") }.sortedBy { it.s("name")?.lowercase() }.map { entryOut(it, a.i("id")!!) },
        "files" to fs.filter { !it.b("isFolder") }.map { entryOut(it, a.i("id")!!) },
        "path" to path.map { jo("ref" to it.s("ref"), "name" to it.s("name")) }, "canAdd" to canAdd)
    private fun Req.change(f: PortalRec, a: PortalRec, b: JsonObject) {
        if (!manages(f, a.i("id")!!)) fail(403, "Only who added it or a company admin can change it.")
        b.s("name")?.let { f["name"] = it.js() }
        b.s("folder")?.let { to ->
            var at: String? = to
            while (!at.isNullOrEmpty()) { val up = entry(at); if (up === f || !up.b("isFolder") || up.i("company") != f.i("company")) fail(400, "It cannot go there."); at = up.s("folder") }
            f["folder"] = to.js()
        }
        b.s("visibility")?.let { share(f, it, b.i("channel"), b.strs("people")) }
    }

    private fun Route.fileRoutes(G: HttpMethod, P: HttpMethod, U: HttpMethod, D: HttpMethod) {
        ep(G, "companies") { tx { val a = acc().i("id")!!
            jo("companies" to mine(a).map { jo("id" to it.i("id"), "name" to it.s("name"), "parent" to it.i("parent"), "role" to role(it, a),
                "canAdd" to (role(it, a) != "guest"), "used" to used(it.i("id")), "limit" to it.l("quota")) }) } }
        ep(G, "quick") { tx { val a = acc(); val id = a.i("id")!!
            val seen = files.filter { !it.b("isFolder") && sees(it, a) }.sortedByDescending { it.s("at") }
            listing(a, when (q("view")) { "mine" -> seen.filter { it.i("by") == id }; "shared" -> seen.filter { it.i("by") != id && it.s("visibility") in setOf("people", "channel") }
                else -> seen.take(50) }, emptyList(), false) } }
        ep(G, "list") { tx { val a = acc(); val co = member(q("company")?.toIntOrNull()); val folder = q("folder").orEmpty()
            val path = generateSequence(folder.takeIf { it.isNotEmpty() }?.let { entry(it).takeIf { f -> f.b("isFolder") && sees(f, a) } ?: fail(404, "That folder is not there any more.") }) {
                it.s("folder")?.takeIf { p -> p.isNotEmpty() }?.let(::entry) }.toList().reversed()
            listing(a, files.filter { it.i("company") == co.i("id") && it.s("folder").orEmpty() == folder && sees(it, a) }, path, role(co, a.i("id")!!) != "guest") } }
        ep(G, "choices") { tx { val a = acc().i("id")!!; val co = member(q("company")?.toIntOrNull())
            jo("channels" to co.objs("channels").map { jo("id" to it.i("id"), "name" to it.s("name")) },
                "people" to members(co).map { jo("id" to it.i("id"), "name" to it.s("name"), "me" to (it.i("id") == a)) }) } }
        ep(P, "upload") { val bytes = bytes(); tx { val a = acc(); val co = member(q("company")?.toIntOrNull())
            if (role(co, a.i("id")!!) == "guest") fail(403, "You cannot add files here.")
            co.l("quota")?.let { if (used(co.i("id")) + bytes.size > it) fail(413, "${co.s("name")} has no room left for ${q("name")}.") }
            val f = newEntry(a.i("id")!!, co.i("id")!!, q("name") ?: "file", q("folder").orEmpty(), false)
            f["size"] = bytes.size.js(); f["mime"] = (call.request.headers["Content-Type"] ?: "application/octet-stream").js()
            share(f, q("visibility"), q("channel")?.toIntOrNull(), q("people")?.split(',')?.filter { it.isNotBlank() }.orEmpty())
            files += f; blobs[f.s("ref")!!] = bytes; entryOut(f, a.i("id")!!) } }
        ep(P, "folders") { val b = body(); tx { val a = acc(); val co = member(b.i("company"))
            if (role(co, a.i("id")!!) == "guest") fail(403, "You cannot add folders here.")
            val f = newEntry(a.i("id")!!, co.i("id")!!, b.s("name") ?: "Folder", b.s("parent").orEmpty(), true)
            share(f, b.s("visibility"), b.i("channel"), b.strs("people")); files += f; entryOut(f, a.i("id")!!) } }
        for (kind in listOf("folders", "f")) {
            ep(U, "$kind/{ref}") { val b = body(); tx { val a = acc(); val f = entry(p("ref")); if (!sees(f, a)) fail(404, "That file is not there any more.")
                change(f, a, b); entryOut(f, a.i("id")!!) } }
            ep(D, "$kind/{ref}") { tx { val a = acc(); val f = entry(p("ref")); if (!sees(f, a)) fail(404, "That file is not there any more.")
                if (!manages(f, a.i("id")!!)) fail(403, "Only who added it or a company admin can remove it.")
                fun drop(e: Map<String, JsonElement>) { files.filter { it.s("folder") == e.s("ref") }.forEach(::drop); files.remove(e); blobs.remove(e.s("ref")) }
                drop(f); jo() } }
        }
        ep(G, "f/{ref}") { tx { val a = acc(); entry(p("ref")).takeIf { sees(it, a) }?.let { entryOut(it, a.i("id")!!) } ?: fail(403, "You cannot see this file.") } }
        ep(G, "f/{ref}/content") {
            val (f, bytes) = tx { val a = acc(); val f = entry(p("ref")); if (!sees(f, a)) fail(403, "You cannot see this file."); f to (blobs[p("ref")] ?: ByteArray(0)) }
            call.respondBytes(bytes, ContentType.parse(f.s("mime") ?: "application/octet-stream")); null
        }
    }

    // ---- support desk ----

    private fun Req.staff(): PortalRec = acc().takeIf { it.b("desk") } ?: fail(403, "The support desk is for support staff.")
    private fun session(id: String) = sessions.firstOrNull { it.i("id") == id.toIntOrNull() } ?: fail(404, "No such session.")
    private fun row(s: Map<String, JsonElement>, a: Int) = JsonObject(s - "home" - "requests" - "mode").with("mine" to (s.i("assigned") == a),
        "assigned" to s.i("assigned")?.let { name(it) }, "open_request" to s.objs("requests").firstOrNull { it.s("status") == "open" }?.let { jo("n" to it.i("n"), "title" to it.s("title")) })

    private fun Route.desk(G: HttpMethod, P: HttpMethod) {
        ep(G, "sessions") { tx { val a = acc(); if (!a.b("desk")) return@tx jo("allowed" to false, "wanting" to 0, "sessions" to listOf<Any>())
            val q = q("q")?.lowercase()
            jo("allowed" to true, "wanting" to sessions.count { it.s("status") == "wants_person" },
                "sessions" to sessions.filter { s -> q == null || listOf("name", "label", "serial", "mac", "city", "account").any { s.s(it)?.lowercase()?.contains(q) == true } }
                    .sortedByDescending { it.l("updated") }.map { row(it, a.i("id")!!) }) } }
        ep(G, "sessions/{id}") { tx { val a = staff(); val s = session(p("id"))
            jo("session" to row(s, a.i("id")!!), "home" to s.o("home"), "requests" to s.a("requests"),
                "customer" to customers.firstOrNull { it.s("account_number") == s.s("account") }?.let { c -> JsonObject(c).with("others" to sessions.count { it.s("account") == s.s("account") } - 1) }) } }
        ep(P, "sessions/{id}/mode") { val b = body(); tx { val a = staff(); val s = session(p("id"))
            if (b.s("mode") == "staff") { s["status"] = "staff".js(); s["assigned"] = a["id"]!! } else { s["status"] = "ai".js(); s.remove("assigned") }
            s["updated"] = now().js(); jo() } }
        ep(P, "sessions/{id}/requests/{n}/solve") { tx { val a = staff(); val s = session(p("id"))
            if (s.objs("requests").none { it.i("n") == p("n").toIntOrNull() }) fail(404, "No such request.")
            s["requests"] = s.objs("requests").map { if (it.i("n") == p("n").toIntOrNull()) it.with("status" to "solved", "solved_by" to a.s("name")) else it }.js()
            s["updated"] = now().js(); jo() } }
        ep(P, "sessions/{id}/customer") { val b = body(); tx { val a = staff(); val s = session(p("id")); val acct = b.s("account")?.trim().orEmpty()
            val c = customers.firstOrNull { it.s("account_number") == acct } ?: fail(404, "No customer has account $acct.")
            val other = sessions.firstOrNull { it !== s && it.s("account") == acct }
            if (!b.b("confirm")) return@tx jo("confirm" to jo("account" to acct, "name" to c.s("name"), "new" to (other == null)))
            val kept = other ?: s
            if (other != null) { other["requests"] = (other.a("requests") + s.a("requests")).js(); sessions.remove(s) }
            kept["account"] = acct.js(); kept["updated"] = now().js()
            jo("session" to row(kept, a.i("id")!!)) } }
        ep(G, "sessions/{id}/reviews") { tx { staff(); val s = session(p("id")); jo("reviews" to reviews.filter { it.i("session") == s.i("id") }.map { JsonObject(it) }) } }
        ep(P, "reviews/{id}/{verb}") { val b = body(); tx { val a = staff()
            val r = reviews.firstOrNull { it.i("id") == p("id").toIntOrNull() } ?: fail(404, "No such review.")
            if (r.s("status") !in setOf("ready", "collecting")) fail(409, "This review was decided already.")
            when (p("verb")) {
                "approve" -> { r["status"] = "approved".js(); if (b.b("welcome_email")) sessions.firstOrNull { it.i("id") == r.i("session") }?.let { s ->
                    customers.firstOrNull { it.s("account_number") == s.s("account") }?.let { sendMail(it.s("email"), "Welcome, ${it.s("name")}.") } } }
                "reject" -> r["status"] = "rejected".js()
                "change" -> { r["status"] = "collecting".js(); b.s("instruction")?.let { r["instruction"] = it.js() }; b.s("unit")?.let { r["unit"] = it.js() }
                    if ("addons" in b) r["change"] = r.objs("available").filter { it.s("key") in b.strs("addons") }.js() }
                else -> fail(404, "No such action.")
            }
            r["reviewer"] = a["name"]!!; jo() } }
    }

    // ---- the people a company admin manages ----

    private fun managedBy(a: Int) = companies.filter { role(it, a) == "admin" }
    /** The channels [p] is in, per company of [cos] they belong to. */
    private fun whereOf(p: Map<String, JsonElement>, cos: List<PortalRec>) = cos.filter { role(it, p.i("id")!!) != null }.map { co ->
        jo("company" to co.i("id"), "channels" to co.objs("channels").filter { uid(p) in home.members(it.s("room")!!) }.map { jo("id" to it.i("id")) }) }

    private fun Route.manageRoutes(G: HttpMethod, U: HttpMethod) {
        ep(G, "people") { tx { val cos = managedBy(acc().i("id")!!)
            jo("people" to cos.flatMap { members(it) }.distinctBy { it.i("id") }.map { p -> jo("id" to p.i("id"), "name" to p.s("name"),
                    "role" to cos.firstNotNullOfOrNull { role(it, p.i("id")!!) }, "active" to (p.s("state") != "deactivated"),
                    "connected" to (p.s("state") == "active"), "email" to p.s("email"), "where" to whereOf(p, cos)) },
                "companies" to cos.map { co -> jo("id" to co.i("id"), "name" to co.s("name"), "channels" to co.objs("channels").map { jo("id" to it.i("id"), "name" to it.s("name")) }) }) } }
        // A channel in a company the person is not in yet makes them a member of it.
        ep(U, "people/{id}") { val b = body(); tx { val cos = managedBy(acc().i("id")!!)
            val who = account(p("id").toIntOrNull())?.takeIf { x -> cos.any { role(it, x.i("id")!!) != null } } ?: fail(404, "No such person.")
            b.objs("where").forEach { w ->
                val co = cos.firstOrNull { it.i("id") == w.i("company") } ?: fail(403, "You do not manage that company.")
                val on = w.objs("channels").mapNotNull { it.i("id") }.toSet()
                if (role(co, who.i("id")!!) == null) {
                    if (on.isEmpty()) return@forEach
                    co["members"] = JsonObject(co.o("members")!! + ("${who.i("id")}" to "member".js())); home.setMember(co.s("space")!!, uid(who), "join")
                }
                co.objs("channels").forEach { ch -> home.setMember(ch.s("room")!!, uid(who), if (ch.i("id") in on) "join" else "leave") }
            }
            jo() } }
    }

    fun routes(rt: Route) = with(rt) {
        val G = HttpMethod.Get; val P = HttpMethod.Post; val U = HttpMethod.Put; val D = HttpMethod.Delete
        route("/api") {
            ep(P, "activate", auth = false) { activate() }
            route("app") {
                ep(P, "signin", auth = false) { signIn() }
                ep(G, "account-state", auth = false) { tx { jo("state" to (accounts.firstOrNull { uid(it) == q("user") }?.s("state") ?: "gone")) } }
                ep(U, "profile/tz") { val b = body(); tx { acc()["tz"] = (b.s("tz") ?: "UTC").js(); jo("tz" to b.s("tz")) } }
                ep(P, "call") { val b = body(); tx { acc(); if (me !in home.members(b.s("room") ?: "")) fail(403, "You are not in this chat.")
                    jo("link" to meetLink(), "expires" to now() + 2 * 3600_000) } }
                ep(P, "vpn/enroll") { val b = body(); tx { enrol(acc(), b) } }
                route("calendar") { calendar(G, P, U, D) }
                route("meetings") { meet(P) }
                route("groups") { groupRoutes(G, P, U, D) }
                route("files") { fileRoutes(G, P, U, D) }
                route("support") { desk(G, P) }
                route("manage") { manageRoutes(G, U) }
            }
        }
    }
}
