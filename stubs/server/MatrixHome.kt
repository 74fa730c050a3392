/*
 * STAND-IN, not a real Matrix homeserver: the part of the Matrix client-server API the support chat
 * (through Trixnity) calls, for its login, sync, rooms, messages, media and end-to-end keys. Users
 * come from `matrix.json` (and from the support portal's accounts); everything else lives in memory.
 * Encrypted content is stored and handed on as it came, never read.
 */
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.request.receiveChannel
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.utils.io.toByteArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.*
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import javax.imageio.ImageIO

/** An error answer: HTTP status, Matrix errcode and text. */
class MxErr(val status: Int, val code: String, msg: String) : Exception(msg)

/** JSON helpers and the request wrapper shared by the homeserver and the portal. */
abstract class MxHttp {
    private val rnd = SecureRandom()
    fun rid(n: Int) = (1..n).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"[rnd.nextInt(62)] }.joinToString("")
    fun digits(n: Int) = (1..n).map { '0' + rnd.nextInt(10) }.joinToString("")
    fun now() = System.currentTimeMillis()

    fun Any?.js(): JsonElement = when (this) {
        null -> JsonNull
        is JsonElement -> this
        is String -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is Map<*, *> -> JsonObject(entries.associate { (k, v) -> k.toString() to v.js() })
        is Iterable<*> -> JsonArray(map { it.js() })
        else -> JsonPrimitive(toString())
    }
    fun jo(vararg p: Pair<String, Any?>) = JsonObject(p.filter { it.second != null }.associate { it.first to it.second.js() })
    fun Map<String, JsonElement>.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    fun Map<String, JsonElement>.l(k: String) = s(k)?.toDoubleOrNull()?.toLong()
    fun Map<String, JsonElement>.b(k: String) = s(k) == "true"
    fun Map<String, JsonElement>.i(k: String) = l(k)?.toInt()
    fun Map<String, JsonElement>.o(k: String) = this[k] as? JsonObject
    fun Map<String, JsonElement>.a(k: String) = this[k] as? JsonArray ?: JsonArray(emptyList())
    fun Map<String, JsonElement>.objs(k: String) = a(k).mapNotNull { it as? JsonObject }
    fun Map<String, JsonElement>.strs(k: String) = a(k).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    fun JsonObject.with(vararg p: Pair<String, Any?>) = JsonObject((this + p.associate { it.first to it.second.js() }).filterValues { it != JsonNull })
    fun read(f: File?): JsonObject = f?.takeIf { it.isFile }?.let { Json.parseToJsonElement(it.readText()) as JsonObject } ?: JsonObject(emptyMap())

    /** One request: its call, the caller's device (when signed in) and helpers to read it. */
    inner class Req(val call: ApplicationCall, val dev: Device?) {
        private var cached: JsonObject? = null
        val me get() = dev!!.user
        fun p(k: String) = call.parameters[k] ?: ""
        fun q(k: String) = call.request.queryParameters[k]
        suspend fun body(): JsonObject = cached ?: runCatching { Json.parseToJsonElement(call.receiveText()) as JsonObject }
            .getOrDefault(JsonObject(emptyMap())).also { cached = it }
        suspend fun bytes() = call.receiveChannel().toByteArray()
        fun token() = call.request.header("Authorization")?.removePrefix("Bearer ")?.trim() ?: q("access_token")
    }

    abstract fun device(token: String?): Device?
    abstract fun errBody(e: MxErr): JsonObject

    /** A route whose answer is the block's value as JSON (nothing when the block answered itself). */
    fun Route.ep(m: HttpMethod, path: String, auth: Boolean = true, f: suspend Req.() -> Any?) = route(path, m) {
        handle {
            try {
                val r = Req(call, null)
                val d = device(r.token())
                if (auth && d == null) throw MxErr(401, "M_UNKNOWN_TOKEN", "Unknown access token")
                val out = Req(call, d).f()
                if (out != null && out != Unit) call.respondText(out.js().toString(), ContentType.Application.Json)
            } catch (e: MxErr) {
                call.respondText(errBody(e).toString(), ContentType.Application.Json, HttpStatusCode.fromValue(e.status))
            }
        }
    }
}

class Device(val user: String, val id: String, var name: String?) {
    var keys: JsonObject? = null
    val otks = LinkedHashMap<String, JsonElement>()
    val fallback = LinkedHashMap<String, JsonElement>()
    val inbox = ArrayList<Pair<Long, JsonObject>>()
    val txns = HashMap<String, String>()
    var seen = 0L
}

/** The homeserver: users, devices, rooms with their events, and a stream position every change takes. */
class MatrixHome(data: File?) : MxHttp() {
    private val cfg = read(data)
    val server = cfg.s("server") ?: "localhost"
    private val lock = Any()
    private var counter = 0L
    private val stream = MutableStateFlow(0L)
    private val timers = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    inner class User(val id: String, var password: String, var email: String?, var name: String?) {
        var avatar: String? = null
        val account = HashMap<String, Pair<Long, JsonObject>>()
        val roomAccount = HashMap<String, HashMap<String, Pair<Long, JsonObject>>>()
        var presence = "offline"; var presencePos = 0L; var active = 0L
        var keysPos = 0L
        val cross = HashMap<String, JsonObject>()
        val pushers = ArrayList<JsonObject>()
        val filters = ArrayList<JsonElement>()
        val backups = ArrayList<JsonObject>()
        val backupKeys = HashMap<String, HashMap<String, HashMap<String, JsonObject>>>()
    }
    class Ev(val pos: Long, var json: JsonObject, val device: String?, val txn: String?)
    class Rcpt(val pos: Long, val user: String, val type: String, val event: String, val ts: Long)
    inner class Room(val id: String) {
        val events = ArrayList<Ev>()
        val state = LinkedHashMap<Pair<String, String>, Ev>()
        val typing = HashMap<String, Long>(); var typingPos = 0L
        val receipts = ArrayList<Rcpt>()
        val forgotten = HashSet<String>()
        fun membership(u: String) = state["m.room.member" to u]?.json?.o("content")?.s("membership")
        fun members(m: String = "join") = state.filter { it.key.first == "m.room.member" && membership(it.key.second) == m }.map { it.key.second }
        fun content(type: String, key: String = "") = state[type to key]?.json?.o("content")
    }

    val users = LinkedHashMap<String, User>()
    private val devices = HashMap<String, Device>()   // by access token
    private val loginTokens = HashMap<String, String>()
    val rooms = LinkedHashMap<String, Room>()
    private val media = HashMap<String, Pair<String, ByteArray>>()

    init {
        cfg.objs("users").forEach { u -> addUser(u.s("user")!!, u.s("password") ?: rid(16), u.s("email"), u.s("displayname")) }
    }

    private fun <T> tx(block: () -> T): T = synchronized(lock) { block().also { stream.value = counter } }
    private fun fail(status: Int, code: String, msg: String): Nothing = throw MxErr(status, code, msg)
    fun uid(local: String) = if (local.startsWith("@")) local else "@$local:$server"

    override fun device(token: String?) = token?.let { synchronized(lock) { devices[it] } }
    override fun errBody(e: MxErr) = jo("errcode" to e.code, "error" to e.message, "soft_logout" to if (e.code == "M_UNKNOWN_TOKEN") false else null)

    // ---- accounts, used by the portal too ----

    fun addUser(local: String, password: String, email: String?, name: String?): String = tx {
        val id = uid(local)
        users.getOrPut(id) { User(id, password, email, name ?: local.removePrefix("@").substringBefore(':')) }
        if (users[id]!!.account["m.push_rules"] == null) users[id]!!.account["m.push_rules"] = ++counter to
            jo("global" to jo("override" to listOf<Any>(), "content" to listOf<Any>(), "room" to listOf<Any>(), "sender" to listOf<Any>(), "underride" to listOf<Any>()))
        id
    }

    /** Signs [user] in on a new device; gives the access token and device id. */
    fun login(user: String, deviceId: String? = null, name: String? = null): Pair<String, String> = tx {
        val token = "syt_" + rid(32)
        val d = devices.values.firstOrNull { it.user == user && it.id == deviceId } ?: Device(user, deviceId ?: rid(10), name)
        devices.entries.removeIf { it.value === d }
        devices[token] = d
        token to d.id
    }

    fun signedOut(token: String) = tx { devices.remove(token) }
    fun userOf(token: String?) = device(token)?.user

    // ---- rooms ----

    private fun room(id: String) = rooms[id] ?: fail(404, "M_NOT_FOUND", "No such room")

    private fun event(r: Room, sender: String, type: String, content: JsonObject, key: String? = null, d: Device? = null, txn: String? = null, redacts: String? = null): Ev {
        val before = key?.let { r.state[type to it] }
        val json = jo("type" to type, "content" to content, "sender" to sender, "room_id" to r.id,
            "event_id" to "$" + rid(43), "origin_server_ts" to now(), "state_key" to key, "redacts" to redacts,
            "unsigned" to jo("prev_content" to before?.json?.o("content"), "replaces_state" to before?.json?.s("event_id")))
        val ev = Ev(++counter, json, d?.id, txn)
        r.events += ev
        if (key != null) r.state[type to key] = ev
        return ev
    }

    private fun member(r: Room, sender: String, user: String, membership: String, extra: JsonObject = JsonObject(emptyMap())): Ev {
        val u = users[user]
        val c = jo("membership" to membership, "displayname" to u?.name, "avatar_url" to u?.avatar).with(*extra.map { it.key to it.value }.toTypedArray())
        if (membership == "join") r.forgotten -= user
        return event(r, sender, "m.room.member", c, user)
    }

    /** Makes a room as createRoom does; [req] is the createRoom body. */
    fun createRoom(creator: String, req: JsonObject): String = tx {
        val r = Room("!" + rid(18) + ":" + server).also { rooms[it.id] = it }
        val preset = req.s("preset") ?: if (req.s("visibility") == "public") "public_chat" else "private_chat"
        val invite = req.strs("invite")
        event(r, creator, "m.room.create", jo("creator" to creator, "room_version" to (req.s("room_version") ?: "11"))
            .with(*(req.o("creation_content") ?: JsonObject(emptyMap())).map { it.key to it.value }.toTypedArray()), "")
        member(r, creator, creator, "join")
        val powers = mutableMapOf<String, Any>(creator to 100)
        if (preset == "trusted_private_chat") invite.forEach { powers[it] = 100 }
        val pl = jo("users" to powers, "users_default" to 0, "events_default" to 0, "state_default" to 50, "ban" to 50,
            "kick" to 50, "redact" to 50, "invite" to 0, "events" to jo(), "notifications" to jo("room" to 50))
        event(r, creator, "m.room.power_levels", pl.with(*(req.o("power_level_content_override") ?: jo()).map { it.key to it.value }.toTypedArray()), "")
        event(r, creator, "m.room.join_rules", jo("join_rule" to if (preset == "public_chat") "public" else "invite"), "")
        event(r, creator, "m.room.history_visibility", jo("history_visibility" to "shared"), "")
        req.objs("initial_state").forEach { event(r, creator, it.s("type")!!, it.o("content") ?: jo(), it.s("state_key") ?: "") }
        req.s("name")?.let { event(r, creator, "m.room.name", jo("name" to it), "") }
        req.s("topic")?.let { event(r, creator, "m.room.topic", jo("topic" to it), "") }
        invite.forEach { member(r, creator, it, "invite", jo("is_direct" to if (req.b("is_direct")) true else null)) }
        r.id
    }

    fun sendState(room: String, sender: String, type: String, key: String, content: JsonObject) = tx { event(room(room), sender, type, content, key).json.s("event_id")!! }
    fun state(room: String, type: String, key: String = "") = synchronized(lock) { rooms[room]?.content(type, key) }
    fun members(room: String) = synchronized(lock) { rooms[room]?.members().orEmpty() }

    /** Joins, leaves or invites on the server's own say (the portal uses it). */
    fun setMember(room: String, user: String, membership: String, by: String = user) = tx {
        val r = room(room)
        if (r.membership(user) != membership) member(r, by, user, membership)
    }

    private fun canJoin(r: Room, u: String) = r.membership(u) in setOf("invite", "join") || r.content("m.room.join_rules")?.s("join_rule") == "public"

    // ---- sync ----

    private fun out(e: Ev, d: Device): JsonObject {
        val uns = (e.json.o("unsigned") ?: jo()).with("age" to now() - e.json.l("origin_server_ts")!!,
            "transaction_id" to if (e.device == d.id && e.json.s("sender") == d.user) e.txn else null)
        return JsonObject(e.json + ("unsigned" to uns))
    }
    private fun stripped(e: Ev) = jo("type" to e.json.s("type"), "state_key" to e.json.s("state_key"), "content" to e.json.o("content"), "sender" to e.json.s("sender"))
    private fun shared(u: String) = rooms.values.filter { it.membership(u) == "join" }

    private fun syncOnce(d: Device, since: Long?): JsonObject? {
        val u = users[d.user]!!
        val from = since ?: 0L
        val join = LinkedHashMap<String, JsonObject>(); val invite = LinkedHashMap<String, JsonObject>(); val leave = LinkedHashMap<String, JsonObject>()
        for (r in rooms.values) {
            val mine = r.state["m.room.member" to u.id] ?: continue
            when (r.membership(u.id)) {
                "join" -> {
                    val fresh = since == null || mine.pos >= from
                    var tl = if (fresh) r.events.takeLast(20) else r.events.filter { it.pos >= from }
                    // A room is given as its last 20 events, marked limited when it holds more, if
                    // the sync is initial or the user's own member event is newer than the token.
                    // Otherwise it is given as at most its last 50 new events. No filter can
                    // change these counts.
                    var limited = fresh && r.events.size > 20
                    if (tl.size > 50) { tl = tl.takeLast(50); limited = true }
                    val first = tl.firstOrNull()?.pos ?: (counter + 1)
                    val st = r.state.values.filter { it.pos < first && (fresh || limited && it.pos >= from) }
                    val eph = ArrayList<JsonObject>()
                    if (r.typingPos >= from && (r.typingPos > 0)) eph += jo("type" to "m.typing", "content" to jo("user_ids" to r.typing.filter { it.value > now() }.keys.toList()))
                    val rc = r.receipts.filter { it.pos >= from && (it.type != "m.read.private" || it.user == u.id) }
                    if (rc.isNotEmpty()) eph += jo("type" to "m.receipt", "content" to rc.groupBy { it.event }.mapValues { (_, l) ->
                        l.groupBy { it.type }.mapValues { (_, x) -> x.associate { it.user to jo("ts" to it.ts) } } })
                    val acc = u.roomAccount[r.id].orEmpty().filter { it.value.first >= from }.map { jo("type" to it.key, "content" to it.value.second) }
                    val members = r.state.filter { it.key.first == "m.room.member" }.values
                    if (!fresh && tl.isEmpty() && eph.isEmpty() && acc.isEmpty()) continue
                    val heroes = (r.members() + r.members("invite")).filter { it != u.id }.sorted().take(5)
                    // Notification counts are always an empty object. Push rules and pushers,
                    // stored by the routes below, are never evaluated, so nothing is counted or
                    // pushed, unlike a Matrix homeserver.
                    join[r.id] = jo("timeline" to jo("events" to tl.map { out(it, d) }, "limited" to limited, "prev_batch" to "$first"),
                        "state" to jo("events" to st.map { out(it, d) }), "ephemeral" to jo("events" to eph),
                        "account_data" to jo("events" to acc), "unread_notifications" to jo(),
                        "summary" to if (fresh || members.any { it.pos >= from }) jo("m.heroes" to heroes,
                            "m.joined_member_count" to r.members().size, "m.invited_member_count" to r.members("invite").size) else null)
                }
                "invite" -> if (mine.pos >= from) invite[r.id] = jo("invite_state" to jo("events" to r.state.values.map(::stripped)))
                else -> if (since != null && mine.pos >= from && u.id !in r.forgotten)
                    leave[r.id] = jo("timeline" to jo("events" to r.events.filter { it.pos in from..mine.pos }.map { out(it, d) }, "limited" to false),
                        "state" to jo("events" to listOf<Any>()))
            }
        }
        val near = (shared(u.id).flatMap { it.members() } + u.id).toSet()
        val presence = near.mapNotNull { users[it] }.filter { it.presencePos >= from && it.presencePos > 0 }.map {
            jo("type" to "m.presence", "sender" to it.id, "content" to jo("presence" to it.presence,
                "last_active_ago" to now() - it.active, "currently_active" to (it.presence == "online")))
        }
        val account = u.account.filter { it.value.first >= from }.map { jo("type" to it.key, "content" to it.value.second) }
        d.inbox.removeIf { since != null && it.first < from }
        val toDevice = d.inbox.map { it.second }
        // device_lists.left is always empty, whereas a Matrix homeserver lists the users who no
        // longer share a room with the caller.
        val changed = if (since == null) emptyList() else near.filter { v ->
            (users[v]?.keysPos ?: 0) >= from || shared(u.id).any { (it.state["m.room.member" to v]?.pos ?: 0) >= from } }
        val empty = join.isEmpty() && invite.isEmpty() && leave.isEmpty() && presence.isEmpty() && account.isEmpty() && toDevice.isEmpty() && changed.isEmpty()
        if (since != null && empty) return null
        return jo("next_batch" to "${counter + 1}",
            "rooms" to jo("join" to join, "invite" to invite, "leave" to leave),
            "presence" to jo("events" to presence), "account_data" to jo("events" to account),
            "to_device" to jo("events" to toDevice), "device_lists" to jo("changed" to changed, "left" to listOf<Any>()),
            "device_one_time_keys_count" to d.otks.keys.groupBy { it.substringBefore(':') }.mapValues { it.value.size }
                .ifEmpty { mapOf("signed_curve25519" to 0) },
            "device_unused_fallback_key_types" to d.fallback.keys.map { it.substringBefore(':') }.distinct())
    }

    private suspend fun sync(d: Device, since: Long?, timeout: Long, presence: String?): JsonObject {
        val end = now() + timeout
        tx {
            val u = users[d.user]!!
            d.seen = now(); u.active = now()
            val p = presence ?: "online"
            if (p != u.presence && p != "offline") { u.presence = p; u.presencePos = ++counter }
        }
        while (true) {
            val (resp, seen) = synchronized(lock) { syncOnce(d, since) to counter }
            if (resp != null) return resp
            val left = end - now()
            if (left <= 0) return jo("next_batch" to "${seen + 1}")
            withTimeoutOrNull(left) { stream.first { it > seen } }
        }
    }

    // ---- media ----

    private fun thumb(bytes: ByteArray, w: Int, h: Int): ByteArray? {
        val img = runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull() ?: return null
        // Thumbnails always keep the aspect ratio, fit inside the asked size, are never enlarged
        // (k is capped at 1.0) and are always PNG. The method parameter is ignored, where the
        // Matrix API also offers crop. Example: a 400x200 image asked at 96x96 gives k = 0.24 and
        // a 96x48 thumbnail.
        val k = minOf(w.toDouble() / img.width, h.toDouble() / img.height, 1.0)
        val out = BufferedImage(maxOf(1, (img.width * k).toInt()), maxOf(1, (img.height * k).toInt()), BufferedImage.TYPE_INT_ARGB)
        out.createGraphics().apply { drawImage(img.getScaledInstance(out.width, out.height, java.awt.Image.SCALE_SMOOTH), 0, 0, null); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(out, "png", it) }.toByteArray()
    }

    private suspend fun Req.download(thumbnail: Boolean): Unit? {
        val (mime, bytes) = synchronized(lock) { media[p("server") + "/" + p("media")] } ?: fail(404, "M_NOT_FOUND", "No such media")
        if (!thumbnail) { call.respondBytes(bytes, ContentType.parse(mime)); return null }
        val t = thumb(bytes, q("width")?.toIntOrNull() ?: 96, q("height")?.toIntOrNull() ?: 96) ?: fail(400, "M_UNKNOWN", "Cannot make a thumbnail of this media")
        call.respondBytes(t, ContentType.Image.PNG); return null
    }

    // ---- keys ----

    private fun keyOf(u: User, which: String) = u.cross[which]

    private fun queryKeys(me: String, wanted: JsonObject) = jo(
        "device_keys" to wanted.keys.associateWith { v -> val ids = wanted.strs(v)
            devices.values.filter { it.user == v && it.keys != null && (ids.isEmpty() || it.id in ids) }.distinctBy { it.id }.associate { it.id to it.keys } },
        "master_keys" to wanted.keys.mapNotNull { v -> users[v]?.let { keyOf(it, "master")?.let { k -> v to k } } }.toMap(),
        "self_signing_keys" to wanted.keys.mapNotNull { v -> users[v]?.let { keyOf(it, "self_signing")?.let { k -> v to k } } }.toMap(),
        "user_signing_keys" to listOfNotNull(users[me]?.let { u -> keyOf(u, "user_signing")?.let { me to it } }).toMap(),
        "failures" to jo())

    private fun addSignatures(body: JsonObject) {
        for ((user, byKey) in body) for ((keyId, signed) in byKey as JsonObject) {
            val u = users[user] ?: continue
            val sig = (signed as JsonObject).o("signatures") ?: continue
            fun merged(old: JsonObject) = old.with("signatures" to JsonObject((old.o("signatures") ?: jo()) + sig.mapValues { (k, v) ->
                JsonObject((old.o("signatures")?.o(k) ?: jo()) + (v as JsonObject)) }))
            devices.values.filter { it.user == user && it.id == keyId && it.keys != null }.forEach { it.keys = merged(it.keys!!) }
            u.cross.entries.filter { (_, k) -> k.o("keys")?.values?.any { (it as? JsonPrimitive)?.content == keyId } == true || k.o("keys")?.keys?.any { it.endsWith(":$keyId") } == true }
                .forEach { it.setValue(merged(it.value)) }
            u.keysPos = ++counter
        }
    }

    private fun backup(u: User, v: String?) = (if (v == null) u.backups.lastOrNull() else u.backups.firstOrNull { it.s("version") == v })
        ?: fail(404, "M_NOT_FOUND", "No current backup version")
    private fun backupCount(u: User, v: String) = u.backupKeys[v].orEmpty().values.sumOf { it.size }
    private fun Req.backupPut(rooms: Map<String, JsonObject>): JsonObject = tx {
        val u = users[me]!!; val v = q("version") ?: fail(400, "M_MISSING_PARAM", "version")
        if (backup(u, null).s("version") != v) fail(403, "M_WRONG_ROOM_KEYS_VERSION", "Wrong backup version")
        rooms.forEach { (room, s) -> s.forEach { (sid, data) -> u.backupKeys.getOrPut(v) { HashMap() }.getOrPut(room) { HashMap() }[sid] = data as JsonObject } }
        jo("etag" to "${backupCount(u, v)}", "count" to backupCount(u, v))
    }
    private fun Req.backupGet(room: String?, session: String?): Any = synchronized(lock) {
        val u = users[me]!!; val keys = u.backupKeys[q("version") ?: ""].orEmpty()
        when {
            session != null -> keys[room]?.get(session) ?: fail(404, "M_NOT_FOUND", "No such key")
            room != null -> jo("sessions" to keys[room].orEmpty())
            else -> jo("rooms" to keys.mapValues { jo("sessions" to it.value) })
        }
    }
    private fun Req.backupDelete(room: String?, session: String?) = tx {
        val u = users[me]!!; val v = q("version") ?: ""
        val keys = u.backupKeys[v] ?: HashMap()
        if (room == null) keys.clear() else if (session == null) keys.remove(room) else keys[room]?.remove(session)
        jo("etag" to "${backupCount(u, v)}", "count" to backupCount(u, v))
    }

    // ---- routes ----

    fun routes(rt: Route) = with(rt) {
        val G = HttpMethod.Get; val P = HttpMethod.Post; val U = HttpMethod.Put; val D = HttpMethod.Delete
        route("/_matrix/client") {
            ep(G, "versions", auth = false) { jo("versions" to (1..12).map { "v1.$it" }, "unstable_features" to jo()) }
            route("v1") {
                ep(P, "login/get_token") { tx { val t = rid(24); loginTokens[t] = me; jo("login_token" to t, "expires_in_ms" to 120_000) } }
                ep(G, "media/config") { jo("m.upload.size" to 100_000_000) }
                ep(G, "media/download/{server}/{media}") { download(false) }
                ep(G, "media/download/{server}/{media}/{name}") { download(false) }
                ep(G, "media/thumbnail/{server}/{media}") { download(true) }
            }
            route("v3") { clientV3(G, P, U, D) }
        }
        route("/_matrix/media/v3") {
            ep(G, "config") { jo("m.upload.size" to 100_000_000) }
            ep(P, "upload") {
                val bytes = bytes(); val id = rid(24)
                // Uploads are stored whatever their size, although m.upload.size advertises
                // 100000000; a Matrix homeserver refuses larger uploads with M_TOO_LARGE.
                synchronized(lock) { media["$server/$id"] = (call.request.header("Content-Type") ?: "application/octet-stream") to bytes }
                jo("content_uri" to "mxc://$server/$id")
            }
            ep(G, "download/{server}/{media}") { download(false) }
            ep(G, "download/{server}/{media}/{name}") { download(false) }
            ep(G, "thumbnail/{server}/{media}") { download(true) }
        }
        route("/_matrix/{...}") { handle { call.respondText(errBody(MxErr(404, "M_UNRECOGNIZED", "Unrecognized request")).toString(), ContentType.Application.Json, HttpStatusCode.NotFound)
            System.err.println("[matrix] unhandled ${call.request.local.method.value} ${call.request.local.uri}") } }
    }

    private fun Route.clientV3(G: HttpMethod, P: HttpMethod, U: HttpMethod, D: HttpMethod) {
        ep(G, "login", auth = false) { jo("flows" to listOf(jo("type" to "m.login.password"), jo("type" to "m.login.token"))) }
        ep(P, "login", auth = false) {
            val b = body()
            val user = tx {
                when (b.s("type")) {
                    "m.login.token" -> loginTokens.remove(b.s("token")) ?: fail(403, "M_FORBIDDEN", "Invalid login token")
                    else -> {
                        val idf = b.o("identifier")
                        val u = when (idf?.s("type")) {
                            "m.id.thirdparty" -> users.values.firstOrNull { it.email.equals(idf.s("address"), ignoreCase = true) }
                            else -> users[uid(idf?.s("user") ?: b.s("user") ?: "")]
                        }
                        u?.takeIf { it.password == b.s("password") }?.id ?: fail(403, "M_FORBIDDEN", "Invalid username or password")
                    }
                }
            }
            val (token, dev) = login(user, b.s("device_id"), b.s("initial_device_display_name"))
            jo("user_id" to user, "access_token" to token, "device_id" to dev, "home_server" to server)
        }
        ep(P, "logout") { signedOut(token()!!); jo() }
        ep(P, "logout/all") { tx { devices.entries.removeIf { it.value.user == me } }; jo() }
        ep(G, "account/whoami") { jo("user_id" to me, "device_id" to dev!!.id) }
        ep(G, "capabilities") { jo("capabilities" to jo("m.change_password" to jo("enabled" to false),
            "m.room_versions" to jo("default" to "11", "available" to jo("10" to "stable", "11" to "stable")))) }
        ep(P, "user/{user}/filter") { val b = body(); tx { users[me]!!.filters += b; jo("filter_id" to "${users[me]!!.filters.size - 1}") } }
        ep(G, "user/{user}/filter/{id}") { synchronized(lock) { users[me]!!.filters.getOrNull(p("id").toIntOrNull() ?: -1) } ?: fail(404, "M_NOT_FOUND", "No such filter") }
        // Only since, timeout and set_presence are read. A filter or full_state parameter is
        // ignored, unlike a Matrix homeserver, which applies them.
        ep(G, "sync") { sync(dev!!, q("since")?.toLongOrNull(), q("timeout")?.toLongOrNull() ?: 0, q("set_presence")) }

        // account data, tags, push rules and pushers
        ep(G, "user/{user}/account_data/{type}") { synchronized(lock) { users[me]!!.account[p("type")]?.second } ?: fail(404, "M_NOT_FOUND", "No account data") }
        // The {user} in the path is not checked, and the data is always written for the caller; a
        // Matrix homeserver answers 403 for another user.
        ep(U, "user/{user}/account_data/{type}") { val b = body(); tx { users[me]!!.account[p("type")] = ++counter to b }; jo() }
        ep(G, "user/{user}/rooms/{room}/account_data/{type}") { synchronized(lock) { users[me]!!.roomAccount[p("room")]?.get(p("type"))?.second } ?: fail(404, "M_NOT_FOUND", "No account data") }
        ep(U, "user/{user}/rooms/{room}/account_data/{type}") { val b = body(); tx { roomData(me, p("room"), p("type")) { b } }; jo() }
        ep(G, "user/{user}/rooms/{room}/tags") { jo("tags" to (synchronized(lock) { users[me]!!.roomAccount[p("room")]?.get("m.tag")?.second?.o("tags") } ?: jo())) }
        ep(U, "user/{user}/rooms/{room}/tags/{tag}") { val b = body(); tx { roomData(me, p("room"), "m.tag") { jo("tags" to JsonObject((it?.o("tags") ?: jo()) + (p("tag") to b))) } }; jo() }
        ep(D, "user/{user}/rooms/{room}/tags/{tag}") { tx { roomData(me, p("room"), "m.tag") { jo("tags" to JsonObject((it?.o("tags") ?: jo()) - p("tag"))) } }; jo() }
        ep(G, "pushrules") { synchronized(lock) { users[me]!!.account["m.push_rules"]!!.second } }
        ep(U, "pushrules/{scope}/{kind}/{rule}") { val b = body(); pushRules(me, p("kind")) { list -> list.filter { it.s("rule_id") != p("rule") } +
            jo("rule_id" to p("rule"), "default" to false, "enabled" to true, "actions" to b.a("actions"), "conditions" to b["conditions"], "pattern" to b.s("pattern")) }; jo() }
        ep(D, "pushrules/{scope}/{kind}/{rule}") { pushRules(me, p("kind")) { list -> list.filter { it.s("rule_id") != p("rule") } }; jo() }
        ep(G, "pushers") { jo("pushers" to synchronized(lock) { users[me]!!.pushers.toList() }) }
        ep(P, "pushers/set") { val b = body(); tx { users[me]!!.pushers.apply { removeIf { it.s("pushkey") == b.s("pushkey") && it.s("app_id") == b.s("app_id") }; if (b.s("kind") != null) add(b) } }; jo() }

        // profile and presence
        ep(G, "profile/{user}", auth = false) { synchronized(lock) { users[p("user")] }?.let { jo("displayname" to it.name, "avatar_url" to it.avatar) } ?: fail(404, "M_NOT_FOUND", "No such user") }
        ep(G, "profile/{user}/{key}", auth = false) {
            val u = synchronized(lock) { users[p("user")] } ?: fail(404, "M_NOT_FOUND", "No such user")
            when (p("key")) { "displayname" -> jo("displayname" to u.name); "avatar_url" -> jo("avatar_url" to u.avatar); else -> fail(404, "M_NOT_FOUND", "No such field") }
        }
        ep(U, "profile/{user}/{key}") {
            val b = body()
            tx {
                val u = users[me]!!
                if (p("key") == "displayname") u.name = b.s("displayname") else if (p("key") == "avatar_url") u.avatar = b.s("avatar_url")
                shared(me).forEach { member(it, me, me, "join") }
            }
            jo()
        }
        ep(G, "presence/{user}/status") { synchronized(lock) { users[p("user")] }?.let { jo("presence" to it.presence, "last_active_ago" to now() - it.active) } ?: fail(404, "M_NOT_FOUND", "No such user") }
        ep(U, "presence/{user}/status") { val b = body(); tx { users[me]!!.apply { presence = b.s("presence") ?: "online"; presencePos = ++counter; active = now() } }; jo() }

        // devices and keys
        ep(G, "devices") { jo("devices" to synchronized(lock) { devices.values.filter { it.user == me }.distinctBy { it.id }.map { jo("device_id" to it.id, "display_name" to it.name, "last_seen_ts" to it.seen) } }) }
        ep(G, "devices/{id}") { synchronized(lock) { devices.values.firstOrNull { it.user == me && it.id == p("id") } }?.let { jo("device_id" to it.id, "display_name" to it.name) } ?: fail(404, "M_NOT_FOUND", "No such device") }
        ep(U, "devices/{id}") { val b = body(); tx { devices.values.filter { it.user == me && it.id == p("id") }.forEach { it.name = b.s("display_name") } }; jo() }
        ep(P, "keys/upload") {
            val b = body(); val d = dev!!
            tx {
                b.o("device_keys")?.let { d.keys = it; users[me]!!.keysPos = ++counter }
                b.o("one_time_keys")?.let { d.otks.putAll(it) }
                b.o("fallback_keys")?.let { d.fallback.clear(); d.fallback.putAll(it) }
                jo("one_time_key_counts" to d.otks.keys.groupBy { it.substringBefore(':') }.mapValues { it.value.size })
            }
        }
        ep(P, "keys/query") { val b = body(); synchronized(lock) { queryKeys(me, b.o("device_keys") ?: jo()) } }
        ep(P, "keys/claim") {
            val b = body()
            tx {
                jo("one_time_keys" to (b.o("one_time_keys") ?: jo()).mapValues { (user, want) ->
                    (want as JsonObject).mapNotNull { (id, alg) ->
                        val d = devices.values.firstOrNull { it.user == user && it.id == id } ?: return@mapNotNull null
                        val a = (alg as JsonPrimitive).content
                        val k = d.otks.keys.firstOrNull { it.startsWith("$a:") }?.let { it to d.otks.remove(it)!! }
                            ?: d.fallback.entries.firstOrNull { it.key.startsWith("$a:") }?.toPair() ?: return@mapNotNull null
                        id to jo(k.first to k.second)
                    }.toMap()
                }, "failures" to jo())
            }
        }
        // The to parameter is ignored, and every user whose keys changed since from is listed, not
        // only those who share a room with the caller. left is always empty.
        ep(G, "keys/changes") {
            val from = q("from")?.toLongOrNull() ?: 0
            jo("changed" to synchronized(lock) { users.values.filter { it.keysPos >= from }.map { it.id } }, "left" to listOf<Any>())
        }
        ep(P, "keys/device_signing/upload") {
            val b = body()
            tx { val u = users[me]!!; listOf("master_key", "self_signing_key", "user_signing_key").forEach { k -> b.o(k)?.let { u.cross[k.removeSuffix("_key")] = it } }; u.keysPos = ++counter }
            jo()
        }
        ep(P, "keys/signatures/upload") { val b = body(); tx { addSignatures(b) }; jo("failures" to jo()) }
        ep(U, "sendToDevice/{type}/{txn}") {
            val b = body()
            tx {
                for ((user, byDevice) in b.o("messages") ?: jo()) for ((id, content) in byDevice as JsonObject) {
                    devices.values.filter { it.user == user && (id == "*" || it.id == id) }.distinctBy { it.id }
                        .forEach { it.inbox += ++counter to jo("type" to p("type"), "sender" to me, "content" to content) }
                }
            }
            jo()
        }
        ep(G, "room_keys/version") { synchronized(lock) { backup(users[me]!!, null).let { it.with("count" to backupCount(users[me]!!, it.s("version")!!), "etag" to "${backupCount(users[me]!!, it.s("version")!!)}") } } }
        ep(G, "room_keys/version/{v}") { synchronized(lock) { backup(users[me]!!, p("v")).let { it.with("count" to backupCount(users[me]!!, it.s("version")!!), "etag" to "${backupCount(users[me]!!, it.s("version")!!)}") } } }
        ep(P, "room_keys/version") { val b = body(); tx { val u = users[me]!!; val v = "${u.backups.size + 1}"; u.backups += b.with("version" to v); jo("version" to v) } }
        ep(U, "room_keys/version/{v}") { val b = body(); tx { val u = users[me]!!; val i = u.backups.indexOf(backup(u, p("v"))); u.backups[i] = b.with("version" to p("v")) }; jo() }
        ep(D, "room_keys/version/{v}") { tx { val u = users[me]!!; u.backups.remove(backup(u, p("v"))); u.backupKeys.remove(p("v")) }; jo() }
        ep(U, "room_keys/keys") { backupPut((body().o("rooms") ?: jo()).mapValues { (it.value as JsonObject).o("sessions") ?: jo() }) }
        ep(U, "room_keys/keys/{room}") { backupPut(mapOf(p("room") to (body().o("sessions") ?: jo()))) }
        ep(U, "room_keys/keys/{room}/{session}") { backupPut(mapOf(p("room") to jo(p("session") to body()))) }
        ep(G, "room_keys/keys") { backupGet(null, null) }
        ep(G, "room_keys/keys/{room}") { backupGet(p("room"), null) }
        ep(G, "room_keys/keys/{room}/{session}") { backupGet(p("room"), p("session")) }
        ep(D, "room_keys/keys") { backupDelete(null, null) }
        ep(D, "room_keys/keys/{room}") { backupDelete(p("room"), null) }
        ep(D, "room_keys/keys/{room}/{session}") { backupDelete(p("room"), p("session")) }

        // rooms
        ep(P, "createRoom") { val b = body(); jo("room_id" to createRoom(me, b)) }
        ep(G, "joined_rooms") { jo("joined_rooms" to synchronized(lock) { shared(me).map { it.id } }) }
        val joinRoom: suspend Req.() -> Any = {
            tx { val r = room(p("room")); if (!canJoin(r, me)) fail(403, "M_FORBIDDEN", "You are not invited to this room"); if (r.membership(me) != "join") member(r, me, me, "join") }
            jo("room_id" to p("room"))
        }
        ep(P, "join/{room}", f = joinRoom)
        ep(P, "rooms/{room}/join", f = joinRoom)
        ep(P, "rooms/{room}/leave") { tx { val r = room(p("room")); if (r.membership(me) in setOf("join", "invite")) member(r, me, me, "leave") }; jo() }
        ep(P, "rooms/{room}/forget") { tx { room(p("room")).forgotten += me }; jo() }
        ep(P, "rooms/{room}/invite") {
            val b = body()
            // Power levels are stored but never enforced here. Inviting, sending and setting state
            // need only a join, and redaction checks neither membership nor power, whereas a
            // Matrix homeserver checks the room's power levels.
            tx { val r = room(p("room")); if (r.membership(me) != "join") fail(403, "M_FORBIDDEN", "Not in the room"); member(r, me, b.s("user_id")!!, "invite") }
            jo()
        }
        ep(G, "rooms/{room}/joined_members") { synchronized(lock) { val r = room(p("room"))
            jo("joined" to r.members().associateWith { m -> r.content("m.room.member", m).let { jo("display_name" to it?.s("displayname"), "avatar_url" to it?.s("avatar_url")) } }) } }
        ep(G, "rooms/{room}/members") { synchronized(lock) { val r = room(p("room"))
            jo("chunk" to r.state.filter { it.key.first == "m.room.member" && (q("membership") == null || r.membership(it.key.second) == q("membership"))
                && (q("not_membership") == null || r.membership(it.key.second) != q("not_membership")) }.values.map { out(it, dev!!) }) } }
        ep(G, "rooms/{room}/state") { synchronized(lock) { room(p("room")).state.values.map { out(it, dev!!) } } }
        ep(G, "rooms/{room}/state/{type}/{key?}") { synchronized(lock) { room(p("room")).content(p("type"), p("key")) } ?: fail(404, "M_NOT_FOUND", "Event not found") }
        ep(U, "rooms/{room}/state/{type}/{key?}") {
            val b = body()
            tx { val r = room(p("room")); if (r.membership(me) != "join") fail(403, "M_FORBIDDEN", "Not in the room")
                jo("event_id" to event(r, me, p("type"), b, p("key"), dev).json.s("event_id")) }
        }
        ep(U, "rooms/{room}/send/{type}/{txn}") {
            val b = body(); val d = dev!!
            tx {
                val r = room(p("room")); if (r.membership(me) != "join") fail(403, "M_FORBIDDEN", "Not in the room")
                jo("event_id" to (d.txns[r.id + p("txn")] ?: event(r, me, p("type"), b, null, d, p("txn")).json.s("event_id")!!.also { d.txns[r.id + p("txn")] = it }))
            }
        }
        ep(U, "rooms/{room}/redact/{event}/{txn}") {
            val b = body(); val d = dev!!
            tx {
                val r = room(p("room")); val target = r.events.firstOrNull { it.json.s("event_id") == p("event") } ?: fail(404, "M_NOT_FOUND", "Event not found")
                d.txns[r.id + p("txn")]?.let { return@tx jo("event_id" to it) }
                val red = event(r, me, "m.room.redaction", jo("redacts" to p("event"), "reason" to b.s("reason")), null, d, p("txn"), p("event"))
                // Redaction empties the whole content whatever the event type, where Matrix
                // redaction keeps some keys, such as membership in a member event.
                target.json = target.json.with("content" to jo(), "unsigned" to (target.json.o("unsigned") ?: jo()).with("redacted_because" to red.json))
                d.txns[r.id + p("txn")] = red.json.s("event_id")!!
                jo("event_id" to red.json.s("event_id"))
            }
        }
        ep(G, "rooms/{room}/event/{event}") { synchronized(lock) { room(p("room")).events.firstOrNull { it.json.s("event_id") == p("event") }?.let { out(it, dev!!) } } ?: fail(404, "M_NOT_FOUND", "Event not found") }
        ep(G, "rooms/{room}/messages") {
            synchronized(lock) {
                val r = room(p("room")); val limit = q("limit")?.toIntOrNull() ?: 10
                val back = q("dir") != "f"
                val from = q("from")?.toLongOrNull() ?: if (back) counter + 1 else 0
                val to = q("to")?.toLongOrNull()
                val chunk = if (back) r.events.filter { it.pos < from && (to == null || it.pos >= to) }.takeLast(limit).reversed()
                    else r.events.filter { it.pos >= from && (to == null || it.pos < to) }.take(limit)
                val end = if (chunk.size < limit) null else if (back) chunk.last().pos else chunk.last().pos + 1
                jo("start" to "$from", "end" to end?.toString(), "chunk" to chunk.map { out(it, dev!!) },
                    "state" to r.state.values.filter { it.json.s("type") == "m.room.member" && it.json.s("state_key") in chunk.map { c -> c.json.s("sender") } }.map { out(it, dev!!) })
            }
        }
        ep(U, "rooms/{room}/typing/{user}") {
            val b = body(); val until = now() + (b.l("timeout") ?: 30_000)
            tx { val r = room(p("room")); if (b.b("typing")) r.typing[me] = until else r.typing.remove(me); r.typingPos = ++counter }
            if (b.b("typing")) timers.launch { delay(until - now() + 50); tx { val r = room(p("room")); if (r.typing[me] == until) { r.typing.remove(me); r.typingPos = ++counter } } }
            jo()
        }
        ep(P, "rooms/{room}/receipt/{type}/{event}") { tx { receipt(room(p("room")), me, p("type"), p("event")) }; jo() }
        ep(P, "rooms/{room}/read_markers") {
            val b = body()
            tx {
                val r = room(p("room"))
                b.s("m.fully_read")?.let { e -> roomData(me, r.id, "m.fully_read") { jo("event_id" to e) } }
                listOf("m.read", "m.read.private").forEach { t -> b.s(t)?.let { receipt(r, me, t, it) } }
            }
            jo()
        }
    }

    private fun receipt(r: Room, user: String, type: String, event: String) {
        r.receipts.removeIf { it.user == user && it.type == type }
        r.receipts += Rcpt(++counter, user, type, event, now())
    }

    private fun roomData(user: String, room: String, type: String, f: (JsonObject?) -> JsonObject) {
        val m = users[user]!!.roomAccount.getOrPut(room) { HashMap() }
        m[type] = ++counter to f(m[type]?.second)
    }

    private fun pushRules(user: String, kind: String, f: (List<JsonObject>) -> List<JsonObject>) = tx {
        val u = users[user]!!; val g = u.account["m.push_rules"]!!.second.o("global")!!
        u.account["m.push_rules"] = ++counter to jo("global" to g.with(kind to f(g.objs(kind))))
    }
}
