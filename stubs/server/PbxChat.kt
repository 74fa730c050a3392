/*
 * STAND-IN, not the real server: the PBX chat service (team messaging per line, port 8099) that
 * ChatClient talks to. Sessions, directory and presence, conversations and members, messages with
 * edits and reactions, read markers, join codes and requests, and today's calls are read at start
 * from `pbxchat.json` and kept in memory; every write changes them and lands in an event log that a
 * waiting `GET /api/chat/events?since=` is answered from.
 */
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.File
import java.util.UUID

@Serializable
class ChatUser(val extension: String, val name: String, val password: String, val department: String? = null, var presence: String = "offline")

@Serializable
class Room(
    val id: String, val kind: String, var title: String = "", val members: MutableList<String>,
    var guests: Boolean = false, val code: String = "", val createdAt: Long = 0,
    val pinned: MutableSet<String> = mutableSetOf(), val muted: MutableSet<String> = mutableSetOf(),
    val read: MutableMap<String, Long> = mutableMapOf(),
)

@Serializable
class Msg(
    val id: Long, val room: String, val sender: String, var body: String, val at: Long, val clientId: String = "",
    val system: Boolean = false, var edited: Boolean = false, val reactions: MutableMap<String, MutableList<String>> = mutableMapOf(),
)

@Serializable
class Ask(val id: String, val room: String, val extension: String, val at: Long)

/** One of today's calls to the company: "answered", "missed" or "waiting". */
@Serializable
class DayCall(val outcome: String)

@Serializable
class ChatData(
    val company: String, val users: List<ChatUser>, val rooms: MutableList<Room> = mutableListOf(),
    val messages: MutableList<Msg> = mutableListOf(), val requests: MutableList<Ask> = mutableListOf(),
    val calls: List<DayCall> = emptyList(),
)

/** Thrown by a handler to answer [status] with `{"error": reason}`. */
class Refused(val status: Int, val reason: String) : Exception(reason)

/** What changed, for whom: 'c' a conversation, 'm' a message, 'p' a person's presence. */
class ChatEvent(val seq: Long, val to: Set<String>, val kind: Char, val id: String)

class PbxChat(private val d: ChatData) {
    private val sessions = mutableMapOf<String, String>()
    private val events = mutableListOf<ChatEvent>()
    private val seq = MutableStateFlow(0L)
    private var nextId = (d.messages.maxOfOrNull { it.id } ?: 0) + 1

    private fun user(ext: String) = d.users.firstOrNull { it.extension == ext } ?: throw Refused(404, "No extension $ext here.")
    private fun room(id: String, me: String) =
        d.rooms.firstOrNull { it.id == id && me in it.members } ?: throw Refused(404, "No such conversation.")
    private fun emit(to: Collection<String>, kind: Char, id: String) {
        events += ChatEvent(seq.value + 1, to.toSet(), kind, id)
        seq.value += 1
    }
    private fun note(r: Room, text: String) {
        d.messages += Msg(nextId++, r.id, "", text, System.currentTimeMillis(), system = true)
        emit(r.members, 'm', (nextId - 1).toString())
    }
    private fun changed(r: Room, also: Collection<String> = emptyList()) = emit(r.members + also, 'c', r.id)

    fun roomJson(r: Room, me: String) = buildJsonObject {
        put("id", r.id); put("kind", r.kind)
        put("title", if (r.kind == "group") r.title else r.members.firstOrNull { it != me }?.let { user(it).name } ?: r.title)
        putJsonArray("members") { r.members.forEach { add(JsonPrimitive(it)) } }
        val mine = d.messages.filter { it.room == r.id }
        put("unread", mine.count { it.id > (r.read[me] ?: 0) && it.sender != me && !it.system })
        put("pending_requests", if (r.kind == "group") d.requests.count { it.room == r.id } else 0)
        put("pinned", me in r.pinned); put("muted", me in r.muted); put("guests_allowed", r.guests)
        if (r.kind == "group") put("code", r.code)
        put("last_at", mine.lastOrNull()?.at ?: r.createdAt)
    }

    fun msgJson(m: Msg) = buildJsonObject {
        put("id", m.id.toString()); put("conversation_id", m.room); put("client_id", m.clientId)
        put("sender", m.sender); put("sender_name", d.users.firstOrNull { it.extension == m.sender }?.name ?: "")
        put("body", m.body); put("sent_at", m.at); put("edited", m.edited); put("system", m.system)
        putJsonObject("reactions") { m.reactions.forEach { (e, who) -> putJsonArray(e) { who.forEach { add(JsonPrimitive(it)) } } } }
    }

    fun personJson(u: ChatUser) = buildJsonObject {
        put("extension", u.extension); put("name", u.name); put("department", u.department); put("presence", u.presence)
    }

    private fun newRoom(kind: String, title: String, members: List<String>) = Room(
        "c" + UUID.randomUUID().toString().take(8), kind, title, members.distinct().toMutableList(),
        code = if (kind == "group") UUID.randomUUID().toString().take(6) else "", createdAt = System.currentTimeMillis(),
    ).also { d.rooms += it }

    /** Answers one authenticated request; [shape] is the path after `/api/chat/` with its second part as `*`. */
    @Synchronized
    fun answer(method: String, shape: String, id: String, me: String, b: JsonObject): JsonElement {
        fun str(k: String) = b[k]?.jsonPrimitive?.contentOrNull
        return when ("$method $shape") {
            "GET directory" -> buildJsonObject { putJsonArray("people") { d.users.forEach { add(personJson(it)) } } }
            "GET conversations" -> buildJsonObject {
                putJsonArray("conversations") { d.rooms.filter { me in it.members }.forEach { add(roomJson(it, me)) } }
            }
            "GET conversations/*/messages" -> room(id, me).let { r ->
                buildJsonObject { putJsonArray("messages") { d.messages.filter { it.room == r.id }.takeLast(200).forEach { add(msgJson(it)) } } }
            }
            "POST conversations/*/messages" -> {
                val r = room(id, me)
                val body = str("body").orEmpty().ifBlank { throw Refused(422, "An empty message is not sent.") }
                val cid = str("client_id").orEmpty()
                val m = d.messages.firstOrNull { cid.isNotBlank() && it.clientId == cid && it.sender == me }
                    ?: Msg(nextId++, r.id, me, body, System.currentTimeMillis(), cid).also {
                        d.messages += it; r.read[me] = it.id
                        emit(r.members, 'm', it.id.toString()); changed(r)
                    }
                msgJson(m)
            }
            "POST conversations/*/read" -> room(id, me).let { r ->
                r.read[me] = maxOf(r.read[me] ?: 0, str("message_id")?.toLongOrNull() ?: 0)
                emit(listOf(me), 'c', r.id); roomJson(r, me)
            }
            "POST messages/*/edit", "POST messages/*/react" -> {
                val m = d.messages.firstOrNull { it.id.toString() == id && !it.system }?.takeIf { me in room(it.room, me).members }
                    ?: throw Refused(404, "No such message.")
                if (shape.endsWith("edit")) {
                    if (m.sender != me) throw Refused(403, "Only your own messages can be edited.")
                    m.body = str("body").orEmpty().ifBlank { throw Refused(422, "A message cannot be edited to nothing.") }
                    m.edited = true
                } else {
                    val who = m.reactions.getOrPut(str("emoji").orEmpty().ifBlank { throw Refused(422, "No reaction given.") }) { mutableListOf() }
                    if (!who.remove(me)) who += me
                    m.reactions.values.removeAll { it.isEmpty() }
                }
                emit(room(m.room, me).members, 'm', m.id.toString()); msgJson(m)
            }
            "POST direct" -> {
                val peer = user(str("extension").orEmpty()).extension
                val r = d.rooms.firstOrNull { it.kind == "direct" && it.members.toSet() == setOf(me, peer) }
                    ?: newRoom("direct", "", listOf(me, peer)).also { changed(it) }
                roomJson(r, me)
            }
            "POST groups" -> {
                val members = b["members"]?.jsonArray.orEmpty().map { user(it.jsonPrimitive.content).extension }
                val r = newRoom("group", str("title").orEmpty().ifBlank { throw Refused(422, "A group needs a name.") }, listOf(me) + members)
                note(r, "${user(me).name} created the group"); changed(r); roomJson(r, me)
            }
            "POST conversations/*" -> {
                val r = room(id, me)
                str("title")?.let {
                    if (r.kind != "group" || it.isBlank()) throw Refused(422, "Only a group can be renamed, and not to nothing.")
                    r.title = it; note(r, "${user(me).name} renamed the group to $it")
                }
                b["muted"]?.jsonPrimitive?.boolean?.let { if (it) r.muted += me else r.muted -= me }
                b["pinned"]?.jsonPrimitive?.boolean?.let { if (it) r.pinned += me else r.pinned -= me }
                b["guests_allowed"]?.jsonPrimitive?.boolean?.let { r.guests = it }
                if (str("title") != null || b.containsKey("guests_allowed")) changed(r) else emit(listOf(me), 'c', r.id)
                roomJson(r, me)
            }
            "POST conversations/*/members" -> {
                val r = room(id, me)
                if (r.kind != "group") throw Refused(422, "People are added to groups only.")
                val gone = str("remove")?.takeIf { b["remove"] is JsonPrimitive }
                b["add"]?.jsonArray?.map { user(it.jsonPrimitive.content) }?.filter { it.extension !in r.members }?.forEach {
                    r.members += it.extension; note(r, "${user(me).name} added ${it.name}")
                }
                if (gone != null && r.members.remove(gone)) note(r, "${user(me).name} removed ${user(gone).name}")
                changed(r, listOfNotNull(gone)); roomJson(r, me)
            }
            "POST conversations/*/leave" -> {
                val r = room(id, me)
                if (r.kind != "group") throw Refused(422, "Only a group can be left.")
                r.members -= me; note(r, "${user(me).name} left"); changed(r, listOf(me)); JsonObject(emptyMap())
            }
            "GET conversations/*/requests" -> room(id, me).let { r ->
                buildJsonObject {
                    putJsonArray("requests") {
                        d.requests.filter { it.room == r.id }.forEach {
                            add(buildJsonObject { put("id", it.id); put("extension", it.extension); put("name", user(it.extension).name); put("at", it.at) })
                        }
                    }
                }
            }
            "POST requests/*" -> {
                val q = d.requests.firstOrNull { it.id == id } ?: throw Refused(404, "That request was already decided.")
                val r = room(q.room, me)
                d.requests -= q
                if (b["approve"]?.jsonPrimitive?.boolean == true && q.extension !in r.members) {
                    r.members += q.extension; note(r, "${user(q.extension).name} joined")
                }
                changed(r, listOf(q.extension)); JsonObject(emptyMap())
            }
            "POST join" -> {
                val r = d.rooms.firstOrNull { it.kind == "group" && it.code == str("code")?.trim() && (it.guests || me in it.members) }
                    ?: throw Refused(404, "That group link does not work.")
                val state = if (me in r.members) "member" else "requested"
                if (state == "requested" && d.requests.none { it.room == r.id && it.extension == me }) {
                    d.requests += Ask("q" + UUID.randomUUID().toString().take(8), r.id, me, System.currentTimeMillis()); changed(r)
                }
                buildJsonObject { put("state", state); put("title", r.title); put("company", d.company) }
            }
            "GET today" -> buildJsonObject {
                put("calls", d.calls.size)
                for (o in listOf("answered", "missed", "waiting")) put(o, d.calls.count { it.outcome == o })
            }
            else -> throw Refused(404, "No such call.")
        }
    }

    @Synchronized
    fun signIn(b: JsonObject): JsonElement {
        val ext = b["extension"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val u = d.users.firstOrNull { it.extension == ext && it.password == b["password"]?.jsonPrimitive?.contentOrNull }
            ?: throw Refused(401, "Wrong extension or password.")
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = ext
        if (u.presence != "available") { u.presence = "available"; emit(d.users.map { it.extension }, 'p', ext) }
        return buildJsonObject { put("token", token); put("extension", ext); put("name", u.name) }
    }

    @Synchronized
    fun whoIs(token: String?): String = sessions[token] ?: throw Refused(401, "Sign in again.")

    /** Events after [since] for [me], waiting up to [waitMs] for one; without [since], only the cursor. */
    suspend fun events(me: String, since: Long?, waitMs: Long): JsonElement {
        if (since != null) withTimeoutOrNull(waitMs) { seq.first { it > since } }
        return synchronized(this) {
            val mine = events.filter { since != null && it.seq > since && me in it.to }
            fun ids(k: Char) = mine.filter { it.kind == k }.map { it.id }.distinct()
            val (kept, gone) = ids('c').partition { c -> d.rooms.any { it.id == c && me in it.members } }
            buildJsonObject {
                put("cursor", seq.value)
                putJsonArray("conversations") { kept.forEach { c -> add(roomJson(d.rooms.first { it.id == c }, me)) } }
                putJsonArray("gone") { gone.forEach { add(JsonPrimitive(it)) } }
                putJsonArray("messages") { ids('m').forEach { m -> add(msgJson(d.messages.first { it.id.toString() == m })) } }
                putJsonArray("presence") { ids('p').forEach { p -> add(personJson(user(p))) } }
            }
        }
    }
}

private val chatJson = Json { ignoreUnknownKeys = true }

/** The chat service on [port] (0 takes a free one), its state read from `pbxchat.json` in [dataDir]. */
fun pbxChat(dataDir: File, port: Int = 8099): StubService {
    val chat = PbxChat(chatJson.decodeFromString<ChatData>(File(dataDir, "pbxchat.json").readText()))
    return StubService("pbxchat", port) {
        routing {
            route("/api/chat/{path...}") {
                handle { serveChat(chat, call) }
            }
        }
    }
}

private suspend fun serveChat(chat: PbxChat, call: ApplicationCall) {
    val (status, out) = try {
        val path = call.parameters.getAll("path").orEmpty()
        val method = call.request.httpMethod.value
        val text = if (method == "POST") call.receiveText() else ""
        val body = if (text.isBlank()) JsonObject(emptyMap()) else chatJson.parseToJsonElement(text).jsonObject
        if (method == "POST" && path == listOf("session")) return call.reply(200, chat.signIn(body))
        val me = chat.whoIs(call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim())
        if (path == listOf("events")) {
            val q = call.request.queryParameters
            return call.reply(200, chat.events(me, q["since"]?.toLongOrNull(), (q["wait"]?.toLongOrNull() ?: 25) * 1000))
        }
        val shape = path.mapIndexed { i, s -> if (i == 1) "*" else s }.joinToString("/")
        200 to chat.answer(method, shape, path.getOrElse(1) { "" }, me, body)
    } catch (e: Refused) {
        e.status to buildJsonObject { put("error", e.reason) }
    }
    call.reply(status, out)
}

private suspend fun ApplicationCall.reply(status: Int, out: JsonElement) =
    respondText(out.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))
