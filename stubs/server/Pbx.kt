/*
 * STAND-IN for the PBX's softphone web API (`/api/softphone/...`): tasks, lists and people per
 * extension, the team board (calls, issues, callers, acknowledgements), Do Not Disturb per line,
 * call outcomes and the customers known for a caller (from the customers its board calls carry). State is read at start from `pbx.json` in the data folder and kept in memory;
 * every write changes it. Dates and times in the file may be ISO or relative to the start
 * ("3d" or "-1d" a day, "-40m" or "-2h" a time).
 */
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.io.File
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.util.Base64
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The PBX replacement on [port], with its state read from `pbx.json` in [dataDir] unless [pbx] is given. */
fun pbxService(dataDir: File, port: Int = 443, pbx: Pbx = Pbx(File(dataDir, "pbx.json").readText())) = StubService("pbx", port) {
    routing {
        route("/api/softphone/{path...}") {
            handle {
                val path = call.parameters.getAll("path").orEmpty().joinToString("/")
                val (status, body) = pbx.answer(call.request.httpMethod.value, path, call.request.queryParameters,
                    call.request.headers["Authorization"], call.receiveText())
                call.respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))
            }
        }
    }
}

class Pbx(json: String) {
    @Serializable class Line(val extension: String, val password: String, val person: Int? = null, var dnd: Boolean = false)
    @Serializable class Person(val id: Int, val name: String, val email: String = "")
    @Serializable class NamedList(val id: Int, val name: String)
    @Serializable class Task(
        val id: Int, var title: String, var owner: Int, var rank: Int = 0, var notes: String? = null, val why: String? = null,
        @SerialName("due_on") var dueOn: String? = null, @SerialName("list_id") var listId: Int? = null,
        @SerialName("given_by") var givenBy: Int? = null, @SerialName("pinned_on") var pinnedOn: String? = null,
        @SerialName("pin_order") var pinOrder: Int? = null, @SerialName("snoozed_until") var snoozedUntil: String? = null,
        var done: Boolean = false,
    )
    @Serializable class Call(
        val uniqueid: String, val time: String, val caller: String, @SerialName("caller_name") val callerName: String = "",
        val queue: String = "", val state: String = "answered", val agent: String = "", val wait: Int = 0,
        val reason: String = "", val category: String = "", val summary: String = "", val resolution: Int? = null,
    )
    @Serializable class Data(
        val company: JsonObject, @SerialName("objective_label") val objectiveLabel: String? = null,
        val lines: List<Line>, val people: List<Person>, val lists: MutableList<NamedList> = mutableListOf(),
        val tasks: MutableList<Task> = mutableListOf(), val board: Boolean = true, val queues: Map<String, String> = emptyMap(),
        val calls: List<Call> = emptyList(), val queued: List<JsonObject> = emptyList(), val active: List<JsonObject> = emptyList(),
        val parked: List<JsonObject> = emptyList(), val extensions: List<JsonObject> = emptyList(),
        val acked: MutableSet<String> = mutableSetOf(),
    )

    /** A refused request: the HTTP status and the reason given. */
    class Refusal(val status: Int, message: String) : Exception(message)

    private val start = ZonedDateTime.now().withNano(0)
    internal val d = Json { ignoreUnknownKeys = true }.decodeFromString<Data>(json)
    private val at: Map<String, ZonedDateTime> = d.calls.associate { it.uniqueid to time(it.time) }

    init {
        d.tasks.forEach { t -> t.dueOn = day(t.dueOn); t.pinnedOn = day(t.pinnedOn); t.snoozedUntil = day(t.snoozedUntil) }
    }

    private fun day(s: String?) = if (s != null && s.endsWith("d")) start.toLocalDate().plusDays(s.dropLast(1).toLong()).toString() else s
    private fun time(s: String): ZonedDateTime = Regex("""([+-]\d+)([mhd])""").matchEntire(s)?.destructured?.let { (n, u) ->
        start.plusMinutes(n.toLong() * when (u) { "m" -> 1; "h" -> 60; else -> 1440 })
    } ?: OffsetDateTime.parse(s).toZonedDateTime()
    private fun today() = LocalDate.now().toString()
    private fun elapsed() = (System.currentTimeMillis() / 1000 - start.toEpochSecond()).toInt()

    @Synchronized
    fun answer(method: String, path: String, query: Parameters, auth: String?, body: String): Pair<Int, JsonElement> = try {
        val line = line(auth)
        val b = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
        val p = path.trim('/').split('/')
        200 to if (method == "POST" && p[0] == "tasks" && p.size > 1) change(me(line), p[1].toIntOrNull(), p.getOrNull(2), b)
        else when ("$method ${p.joinToString("/")}") {
            "GET tasks" -> taskList(me(line), query["list"]?.toIntOrNull())
            "POST tasks" -> add(me(line), b)
            "GET lists" -> lists(me(line))
            "POST lists" -> { me(line); newList(b) }
            "GET people" -> obj { put("people", buildJsonArray { d.people.forEach { add(person(it, true)) } }) }
            "GET dashboard" -> dashboard()
            "GET issues" -> issues(query["range"] ?: "today", query["reason"])
            "GET callers" -> callers(query["range"] ?: "week", query["number"])
            "POST missed/ack" -> ack(b)
            "GET dnd" -> dnd(line)
            "POST dnd" -> { line.dnd = b.bool("everywhere") ?: throw Refusal(400, "Say everywhere true or false"); dnd(line) }
            "GET customers" -> customers(query["number"].orEmpty())
            "GET outcome" -> outcome(query["number"].orEmpty(), query["at"]?.toLongOrNull() ?: throw Refusal(400, "Give at"))
            else -> throw Refusal(404, "No such thing here")
        }
    } catch (e: Refusal) {
        e.status to obj { put("error", e.message) }
    } catch (e: IllegalArgumentException) {
        400 to obj { put("error", "Not JSON: ${e.message}") }
    }

    private fun line(auth: String?): Line {
        val cred = auth?.takeIf { it.startsWith("Basic ") }
            ?.let { runCatching { String(Base64.getDecoder().decode(it.substring(6).trim())) }.getOrNull() }
        return d.lines.firstOrNull { "${it.extension}:${it.password}" == cred } ?: throw Refusal(401, "Wrong extension or password")
    }

    private fun me(line: Line) = line.person ?: throw Refusal(401, "This extension is not linked to a person on the PBX")
    private fun obj(f: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) = buildJsonObject(f)
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
    private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
    private fun nameOf(id: Int) = d.people.firstOrNull { it.id == id }?.name.orEmpty()

    // ---- tasks

    private fun visible(t: Task) = !t.done && (t.snoozedUntil == null || t.snoozedUntil!! <= today())
    private fun open(pred: (Task) -> Boolean) = d.tasks.filter { visible(it) && pred(it) }.sortedBy { it.rank }

    private fun person(p: Person, counts: Boolean) = obj {
        put("id", p.id); put("name", p.name)
        if (counts) { put("open", open { it.owner == p.id }.size); put("email", p.email) }
    }

    private fun taskJson(t: Task, me: Int) = obj {
        put("id", t.id); put("title", t.title); put("rank", t.rank); put("list_id", t.listId)
        put("list_name", d.lists.firstOrNull { it.id == t.listId }?.name); put("due_on", t.dueOn); put("notes", t.notes)
        put("why", t.why); put("pinned_on", t.pinnedOn); put("pin_order", t.pinOrder); put("given_by", t.givenBy?.let(::nameOf))
        put("person", person(Person(t.owner, nameOf(t.owner)), false)); put("mine", t.owner == me)
        put("given_by_me", t.givenBy == me && t.owner != me)
    }

    private fun taskList(me: Int, list: Int?): JsonObject {
        if (list != null && d.lists.none { it.id == list }) throw Refusal(404, "No such list")
        val rows = if (list == null) open { it.owner == me } else open { it.listId == list }
        return obj {
            put("api", 2); put("today", today()); put("objective_label", d.objectiveLabel)
            put("tasks", buildJsonArray { rows.forEach { add(taskJson(it, me)) } })
        }
    }

    private fun lists(me: Int) = obj {
        put("api", 2); put("today", today()); put("company", d.company)
        put("lists", buildJsonArray { d.lists.forEach { l -> add(obj { put("id", l.id); put("name", l.name); put("open", open { it.listId == l.id }.size) }) } })
        put("mine", open { it.owner == me }.size); put("given", open { it.owner == me && it.givenBy != null && it.givenBy != me }.size)
    }

    private fun newList(b: JsonObject): JsonObject {
        val name = b.str("name") ?: throw Refusal(422, "Give the list a name")
        if (d.lists.any { it.name.equals(name, true) }) throw Refusal(422, "There is already a list called that")
        val l = NamedList((d.lists.maxOfOrNull { it.id } ?: 0) + 1, name).also { d.lists += it }
        return obj { put("id", l.id); put("name", l.name); put("open", 0) }
    }

    // Title, notes, due date and list from a request, checked.
    private fun fields(b: JsonObject, t: Task) {
        t.title = b.str("title") ?: throw Refusal(422, "A task needs a title")
        t.notes = b.str("notes")
        t.dueOn = b.str("due_on")?.also { runCatching { LocalDate.parse(it) }.getOrElse { throw Refusal(422, "Not a date: $it") } }
        t.listId = b.int("list_id")?.also { id -> if (d.lists.none { it.id == id }) throw Refusal(422, "No such list") }
    }

    private fun add(me: Int, b: JsonObject): JsonObject {
        val t = Task((d.tasks.maxOfOrNull { it.id } ?: 0) + 1, "", me, (d.tasks.maxOfOrNull { it.rank } ?: 0) + 1)
        fields(b, t)
        d.tasks += t
        return taskJson(t, me)
    }

    private fun change(me: Int, id: Int?, op: String?, b: JsonObject): JsonObject {
        val t = d.tasks.firstOrNull { it.id == id && !(it.done && op != "done") } ?: throw Refusal(404, "No such task")
        when (op) {
            null -> fields(b, t)
            "done" -> t.done = b.bool("done") ?: true
            "pin" -> if (b.bool("pin") == false) { t.pinnedOn = null; t.pinOrder = null } else {
                if (t.owner != me) throw Refusal(403, "Only its owner can put a task on their day")
                val pinned = open { it.owner == me && it.pinnedOn == today() }
                if (t.pinnedOn != today()) {
                    if (pinned.size >= TODAY_LIMIT) throw Refusal(422, "Today is full — take one off first")
                    t.pinnedOn = today(); t.pinOrder = (pinned.mapNotNull { it.pinOrder }.maxOrNull() ?: 0) + 1
                }
            }
            "snooze" -> t.snoozedUntil = b.str("until")?.takeIf { runCatching { LocalDate.parse(it) }.isSuccess && it > today() }
                ?: throw Refusal(422, "Snooze until a day after today")
            "give" -> {
                val to = d.people.firstOrNull { it.id == b.int("person_id") } ?: throw Refusal(422, "No such person")
                t.givenBy = me; t.owner = to.id; t.pinnedOn = null; t.pinOrder = null
            }
            "delete" -> d.tasks -= t
            else -> throw Refusal(404, "No such thing here")
        }
        return obj { }
    }

    // ---- team board

    private fun ranged(range: String): List<Call> {
        val from = from(range, 0)
        return d.calls.filter { !at.getValue(it.uniqueid).isBefore(from) }.sortedByDescending { at.getValue(it.uniqueid) }
    }

    // The start of [range] ("today", "week", "month"), moved back [back] whole ranges.
    private fun from(range: String, back: Int): ZonedDateTime {
        val days = when (range) { "today" -> 1L; "week" -> 7L; "month" -> 30L; else -> throw Refusal(422, "Unknown range $range") }
        return ZonedDateTime.now().toLocalDate().minusDays(days * (back + 1) - 1).atStartOfDay(start.zone)
    }

    private fun reasons(range: String): List<JsonObject> {
        val now = ranged(range).filter { it.reason.isNotEmpty() }.groupingBy { it.reason }.eachCount()
        val earlier = d.calls.filter { at.getValue(it.uniqueid).let { t -> !t.isBefore(from(range, 4)) && t.isBefore(from(range, 0)) } }
        return now.entries.sortedWith(compareBy({ -it.value }, { it.key })).map { (name, n) ->
            val usual = earlier.count { it.reason == name } / 4.0
            obj { put("name", name); put("calls", n); put("usual", usual); put("spike", n >= 3 && n >= 2 * usual) }
        }
    }

    private fun callerRows(range: String) = ranged(range).filter { it.caller.isNotEmpty() }.groupBy { it.caller }.values
        .sortedWith(compareBy({ -it.size }, { -at.getValue(it.first().uniqueid).toEpochSecond() })).map { calls ->
            val reached = calls.count { it.state == "answered" }
            obj {
                put("number", calls[0].caller); put("name", calls.firstOrNull { it.callerName.isNotEmpty() }?.callerName.orEmpty())
                put("calls", calls.size); put("reached", reached); put("missed", calls.size - reached)
                put("last", at.getValue(calls[0].uniqueid).toOffsetDateTime().toString())
                put("reasons", buildJsonArray {
                    calls.filter { it.reason.isNotEmpty() }.groupingBy { it.reason }.eachCount().entries.sortedBy { -it.value }
                        .forEach { (n, c) -> add(obj { put("name", n); put("calls", c) }) }
                })
            }
        }

    private fun ticked(rows: List<JsonObject>, key: String) =
        buildJsonArray { rows.forEach { add(JsonObject(it + (key to JsonPrimitive(it.getValue(key).jsonPrimitive.int + elapsed())))) } }

    private fun dashboard(): JsonObject {
        if (!d.board) return obj { put("board", false) }
        val today = ranged("today")
        // Callers who gave up in a queue over the last day and are not yet dealt with.
        val missed = d.calls.filter { it.state == "queue" && it.uniqueid !in d.acked && at.getValue(it.uniqueid).isAfter(ZonedDateTime.now().minusDays(1)) }
            .sortedByDescending { at.getValue(it.uniqueid) }
        val waits = d.queued.map { it.getValue("wait").jsonPrimitive.int + elapsed() }
        fun hours(calls: List<Call>) = IntArray(24).also { h -> calls.forEach { h[at.getValue(it.uniqueid).hour]++ } }
        val reasons = reasons("today")
        return obj {
            put("board", true); put("company", d.company); put("updated_at", OffsetDateTime.now().withNano(0).toString())
            put("blocks", obj {
                put("stats", obj {
                    put("waiting", d.queued.size); put("longest_wait", waits.maxOrNull() ?: 0)
                    put("online", d.extensions.count { it["registered"]?.jsonPrimitive?.booleanOrNull == true })
                    put("total_extensions", d.extensions.size); put("on_calls", d.active.size); put("missed", missed.size)
                    put("today_calls", today.size); put("parked", d.parked.size)
                })
                put("queued", ticked(d.queued, "wait")); put("active", ticked(d.active, "duration"))
                put("missed", buildJsonArray {
                    missed.forEach { c -> add(obj {
                        put("uniqueid", c.uniqueid); put("caller", c.caller); put("caller_name", c.callerName)
                        put("time", at.getValue(c.uniqueid).toOffsetDateTime().toString()); put("wait", c.wait)
                    }) }
                })
                put("today", obj {
                    put("labels", buildJsonArray { (0..23).forEach { add("%02d:00".format(it)) } })
                    put("data", buildJsonArray { hours(today).forEach { add(it) } })
                    put("queues", buildJsonArray {
                        d.queues.forEach { (q, color) ->
                            val h = hours(today.filter { it.queue == q })
                            add(obj { put("name", q); put("total", h.sum()); put("color", color); put("data", buildJsonArray { h.forEach { add(it) } }) })
                        }
                    })
                })
                put("extensions", buildJsonArray { d.extensions.forEach { add(it) } }); put("parked", ticked(d.parked, "duration"))
                put("issues", obj {
                    put("sorted", today.count { it.reason.isNotEmpty() }); put("more", maxOf(0, reasons.size - 6))
                    put("reasons", buildJsonArray { reasons.take(6).forEach { add(it) } })
                })
                put("callers", buildJsonArray { callerRows("today").take(5).forEach { add(it) } })
            })
        }
    }

    private fun issues(range: String, reason: String?) = obj {
        val calls = ranged(range)
        put("range", range); put("sorted", calls.count { it.reason.isNotEmpty() })
        put("reasons", buildJsonArray { reasons(range).forEach { add(it) } })
        if (reason != null) {
            put("reason", reason)
            put("calls", buildJsonArray {
                calls.filter { it.reason == reason }.forEach { c -> add(obj {
                    put("uniqueid", c.uniqueid); put("time", at.getValue(c.uniqueid).toOffsetDateTime().toString())
                    put("caller", c.caller); put("agent", c.agent); put("category", c.category); put("summary", c.summary)
                    put("resolution", c.resolution)
                }) }
            })
        }
    }

    private fun callers(range: String, number: String?) = obj {
        put("range", range); put("callers", buildJsonArray { callerRows(range).forEach { add(it) } })
        if (number != null) {
            put("number", number)
            put("calls", buildJsonArray {
                ranged(range).filter { it.caller == number }.forEach { c -> add(obj {
                    put("time", at.getValue(c.uniqueid).toOffsetDateTime().toString()); put("reached", c.state == "answered")
                    put("state", c.state); put("agent", c.agent); put("reason", c.reason); put("summary", c.summary)
                }) }
            })
        }
    }

    private fun ack(b: JsonObject): JsonObject {
        val id = b.str("uniqueid")?.takeIf { id -> d.calls.any { it.uniqueid == id } } ?: throw Refusal(404, "No such call")
        d.acked += id
        return obj { put("ok", true) }
    }

    // ---- Do Not Disturb and call outcomes

    private fun dnd(line: Line) = obj { put("set", true); put("everywhere", line.dnd) }

    private fun digits(s: String) = s.filter(Char::isDigit).takeLast(10)

    // The latest call from [number] that arrived up to an hour before [atSec] (or a minute after).
    private fun outcome(number: String, atSec: Long): JsonObject {
        val call = d.calls.filter { digits(it.caller) == digits(number) && digits(number).isNotEmpty() }
            .filter { at.getValue(it.uniqueid).toEpochSecond() in atSec - 3600..atSec + 60 }
            .maxByOrNull { at.getValue(it.uniqueid) }
        return obj { put("answered_by", call?.takeIf { it.state == "answered" }?.agent?.ifEmpty { null }) }
    }

    // The customers of the calls from [number] on the board (queued, active or parked).
    private fun customers(number: String) = obj {
        val from = (d.queued + d.active + d.parked).filter {
            digits(number).isNotEmpty() && digits(((it["caller"] ?: it["other"]) as? JsonPrimitive)?.contentOrNull.orEmpty()) == digits(number)
        }
        put("customers", buildJsonArray { from.flatMap { (it["customers"] as? JsonArray).orEmpty() }.distinct().forEach { add(it) } })
    }

    private companion object { const val TODAY_LIMIT = 3 }
}
