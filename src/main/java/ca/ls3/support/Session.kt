package ca.ls3.support

import de.connect2x.trixnity.client.CryptoDriverModule
import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.MediaStoreModule
import de.connect2x.trixnity.client.RepositoriesModule
import de.connect2x.trixnity.client.create
import de.connect2x.trixnity.client.cryptodriver.vodozemac.vodozemac
import de.connect2x.trixnity.client.media.okio.okio
import de.connect2x.trixnity.client.store.repository.exposed.exposed
import de.connect2x.trixnity.clientserverapi.client.MatrixClientAuthProviderData
import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.events.m.space.ChildEventContent
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.http.Url
import kotlin.time.TimeSource
import kotlinx.coroutines.sync.Mutex
import okio.Path.Companion.toPath
import de.connect2x.trixnity.clientserverapi.client.classicLoginWithPassword
import de.connect2x.trixnity.clientserverapi.model.authentication.IdentifierType
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import de.connect2x.trixnity.clientserverapi.client.classic
import io.ktor.client.request.get
import io.ktor.http.encodeURLParameter
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.json.contentOrNull
import de.connect2x.trixnity.client.flattenValues
import de.connect2x.trixnity.client.room
import de.connect2x.trixnity.client.store.Room
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import de.connect2x.trixnity.client.store.type
import de.connect2x.trixnity.core.model.events.m.room.CreateEventContent
import de.connect2x.trixnity.core.model.events.m.room.Membership
import de.connect2x.trixnity.core.model.events.m.space.ParentEventContent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive
import de.connect2x.trixnity.client.user
import de.connect2x.trixnity.clientserverapi.model.user.ProfileField
import de.connect2x.trixnity.core.model.events.m.room.MemberEventContent
import de.connect2x.trixnity.core.ErrorResponse
import de.connect2x.trixnity.core.MatrixServerException
import de.connect2x.trixnity.core.model.events.UnknownEventContent
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlin.time.Duration
import kotlinx.coroutines.withTimeoutOrNull
import de.connect2x.trixnity.client.MatrixClientConfiguration
import de.connect2x.trixnity.client.media
import kotlin.jvm.internal.Ref
import de.connect2x.trixnity.core.model.events.ClientEvent
import de.connect2x.trixnity.core.model.events.m.ReactionEventContent
import de.connect2x.trixnity.core.model.events.m.room.RedactionEventContent
import de.connect2x.trixnity.utils.RetryFlowDelayConfig
import io.ktor.client.plugins.HttpTimeoutConfig

object Session {
    /** The support portal and homeserver; LS3_SUPPORT_URL points a run at another host. */
    var baseUrl = Url(System.getenv("LS3_SUPPORT_URL") ?: "https://support.helpdesk.example")
    val PRIVATE_ID = RoomId("!private:ls3.local")
    val INBOX_ID = RoomId("!inbox:ls3.local")
    const val COMPANY_STATE = "ca.ls3.company"
    var client: MatrixClient? = null
        private set

    private var heldBack: Set<String> = emptySet()

    private var heldRuns: Long = 0L

    private var heldShown: Long = 0L

    private val heldLock = Mutex()

    const val GROUP_STATE = "ca.ls3.group"

    /**
     * Group kinds ("", "public" or "private") read from groupkinds.txt, one
     * tab-separated pair per line; empty when the file cannot be read.
     */
    internal val groupKind: HashMap<String, String> by lazy {
        runCatching {
            // The !! throw on a missing file is caught by runCatching, giving an empty map. Lines
            // without exactly one tab are dropped, and a repeated key keeps its last line.
            Platform.readText("groupkinds.txt")!!.lines()
                .mapNotNull { it.split('\t').takeIf { p -> p.size == 2 }?.let { p -> p[0] to p[1] } }
                .filter { it.second in setOf("", "public", "private") }
                .toMap(HashMap())
        }.getOrElse { hashMapOf() }
    }
    internal val groupKindLock = Mutex()
    const val DM_STATE = "ca.ls3.dm"

    private val dmCompanies: HashMap<String, String> = hashMapOf()

    private val childLock = Mutex()
    private val childAsked =
        HashMap<String, Pair<TimeSource.Monotonic.ValueTimeMark, Map<String, ChildEventContent>>>()

    /** Runs [call] on a short-lived client; the client and its engine are closed afterwards. */
    private suspend fun <T> portalHttp(
        connectMs: Long,
        requestMs: Long,
        call: suspend (HttpClient) -> T,
    ): T {
        val engine = Platform.httpEngine?.invoke()
        val cfg: HttpClientConfig<*>.() -> Unit = { portalHttpConfig(connectMs, requestMs) }
        val http = if (engine != null) HttpClient(engine, cfg) else HttpClient(cfg)
        try {
            // The finally block closes both even when call throws or is cancelled.
            return call(http)
        } finally {
            http.close()
            // A client built from a supplied engine leaves that engine open, so it is closed here
            // too; with the default engine it is null.
            engine?.close()
        }
    }

    private val dbPath: String
        get() = Platform.dataDir.trimEnd('/', '\\') + "/chat.db"

    private val mediaPath: String
        get() = Platform.dataDir.trimEnd('/', '\\') + "/media"

    private suspend fun create(auth: MatrixClientAuthProviderData?): Result<MatrixClient> =
        MatrixClient.create(
            RepositoriesModule.exposed(Platform.roomDatabase(dbPath)),
            MediaStoreModule.okio(mediaPath.toPath()),
            CryptoDriverModule.vodozemac(),
            auth,
        ) { createConfig() }

    suspend fun restore(): MatrixClient? {
        // Without stored chat data, no client is created and client is left unchanged.
        if (!Platform.hasChatData()) return null
        // A store that cannot be opened is discarded.
        val c = create(null).getOrElse {
            wipe()
            return null
        }
        // Sync starts before the client is published, so client stays null if startSync throws.
        c.startSync()
        client = c
        return c
    }


    /**
     * Activate [input], a connect link or a bare code, then bring up a client. If the portal asks
     * for an emailed code, returns [Activation.NeedEmailCode]; call again with its [challenge] and
     * the [emailCode] to finish.
     */
    suspend fun activate(
        input: String,
        challenge: String? = null,
        emailCode: String? = null,
    ): Result<Activation> = runCatching {
        // Every error() here becomes a failed Result through runCatching, not a thrown exception.
        val (field, value) = parseConnect(input)
            ?: error("That is not a connect link or code.")
        // Status and body are read together so a failure's reason from the body surfaces below.
        val body = buildJsonObject {
            put(field, JsonPrimitive(value))
            put("device", JsonPrimitive(Platform.deviceName))
            put("v", JsonPrimitive(3))
            // Both fields are left out on the first call, when neither is supplied.
            if (challenge != null) put("challenge", JsonPrimitive(challenge))
            if (emailCode != null) put("email_code", JsonPrimitive(emailCode))
        }.toString()
        val (status, raw) = portalHttp(connectMs = 15_000, requestMs = 40_000) { http ->
            val r = http.post("$baseUrl/api/activate") {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            r.status.value to r.bodyAsText()
        }
        // A blank or non-object body becomes an empty object, so the status check still runs and
        // falls back to the generic message.
        val json = runCatching { Json.parseToJsonElement(raw.ifBlank { "{}" }) as JsonObject }
            .getOrDefault(JsonObject(emptyMap()))
        // The portal's "error" text wins; without it, a 403 reads "Could not connect (403)."
        if (status !in 200..299) error(jsonString(json, "error") ?: "Could not connect ($status).")
        if (jsonString(json, "step") == "email") {
            // Minutes default to 10 when missing or not numeric.
            Activation.NeedEmailCode(
                challenge = jsonString(json, "challenge") ?: error("Unexpected answer from Acme Helpdesk."),
                email = jsonString(json, "email") ?: "your email",
                minutes = jsonString(json, "minutes")?.toIntOrNull() ?: 10,
            )
        } else {
            val userId = jsonString(json, "user_id") ?: error("Unexpected answer from Acme Helpdesk.")
            // A returned access token takes precedence; the password is read only when the token
            // is absent.
            val token = jsonString(json, "access_token")
            if (token != null) {
                // Adopt the returned access token.
                Activation.Connected(signInWithToken(token).getOrThrow())
            } else {
                // No token: log in with the returned password.
                val password = jsonString(json, "password") ?: error("Unexpected answer from Acme Helpdesk.")
                val auth = MatrixClientAuthProviderData.classicLoginWithPassword(
                    baseUrl = baseUrl,
                    identifier = IdentifierType.User(userId),
                    password = password,
                    initialDeviceDisplayName = Platform.deviceName,
                ).getOrThrow()
                // This runs only after the password login succeeded, so a failed login leaves the
                // current client untouched.
                wipe()
                val c = create(auth).getOrThrow()
                c.startSync()
                // Stored only once startSync has returned.
                client = c
                Activation.Connected(c)
            }
        }
    }


    /**
     * Auto-detect what was pasted:
     *  - a TOKEN from a /a/<token> link or a t=<token> query parameter -> ("token", token);
     *  - a readable 8-char code -> ("code", "XXXX-XXXX");
     *  - anything else -> null.
     */
    fun parseConnect(input: String): Pair<String, String>? {
        val s = input.trim()
        // Token links are matched before the code fallback, so a pasted link never gets read as a
        // code.
        Regex("""/a/([A-Za-z0-9_-]{20,80})""").find(s)?.let { return "token" to it.groupValues[1] }
        Regex("""[?&]t=([A-Za-z0-9_-]{20,80})""").find(s)?.let { return "token" to it.groupValues[1] }
        val codeChars = "ABCDEFGHJKMNPQRSTVWXYZ23456789"
        val u = s.uppercase()
        // Drops every other character, including separators and the letters I, L, O, U and digits
        // 0 and 1, so "abcd 2345" yields "ABCD-2345". Any input with exactly eight allowed
        // characters counts as a code.
        val code = u.filter { it in codeChars }
        return if (code.length == 8) "code" to (code.take(4) + "-" + code.drop(4)) else null
    }

    suspend fun signInWithToken(accessToken: String): Result<MatrixClient> = runCatching {
        wipe()
        val c = create(MatrixClientAuthProviderData.classic(baseUrl, accessToken)).getOrThrow()
        c.startSync()
        // The client is stored only after sync starts, so a failure never keeps it.
        client = c
        c
    }

    /**
     * Any failure, including a non-object body, returns "".
     */
    suspend fun accountState(userId: String): String = runCatching {
        portalHttp(10_000, 15_000) { http ->
            val resp = http.get("$baseUrl/api/app/account-state?user=${userId.encodeURLParameter()}")
            val obj = Json.parseToJsonElement(resp.bodyAsText()) as JsonObject
            (obj["state"] as? JsonPrimitive)?.content ?: ""
        }
    }.getOrDefault("")


    /**
     * Sends the credentials to the portal, hands any VPN data in the answer to [Platform],
     * then signs in with the returned access token.
     */
    suspend fun portalSignIn(
        email: String,
        password: String,
    ): Result<Pair<MatrixClient, JsonObject>> = runCatching {
        val body = buildJsonObject {
            // Trimmed and lowercased, so one address typed with different case or spacing is sent
            // identically.
            put("email", JsonPrimitive(email.trim().lowercase()))
            put("password", JsonPrimitive(password))
            put("device", JsonPrimitive(Platform.deviceName))
            // "vpn" is sent only when the hook exists and returns a value.
            Platform.vpnSignIn?.invoke()?.let { put("vpn", it) }
        }.toString()
        // 15 s to connect, then up to 40 s for the request.
        val (code, text) = portalHttp(15_000, 40_000) { http: HttpClient ->
            val response: HttpResponse = http.post("$baseUrl/api/app/signin") {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            response.status.value to response.bodyAsText()
        }
        val json = runCatching {
            // A blank body, malformed JSON or a non-object answer all become an empty object, so
            // the status check below still runs and falls back to its generic message.
            Json.parseToJsonElement(text.ifBlank { "{}" }) as JsonObject
        }.getOrDefault(JsonObject(emptyMap()))

        // Reads a primitive value from the portal's answer, or null when it is absent.
        fun jsonString(obj: JsonObject, key: String): String? =
            (obj[key] as? JsonPrimitive)?.contentOrNull

        // Any non-2xx status fails with the portal's "error" text when present, otherwise with the
        // status code.
        if (code !in 200..299) {
            error(jsonString(json, "error") ?: "Could not sign in ($code).")
        }
        val token = jsonString(json, "access_token") ?: error("Unexpected answer from Acme Desk.")
        (json["vpn"] as? JsonObject)?.let { Platform.vpnSignedIn?.invoke(json) }
        // A failed token sign-in is rethrown here, so it ends up as this call's failed Result.
        val user = signInWithToken(token).getOrThrow()
        user to json
    }



    /**
     * Signs in with an email address and password, wipes local chat data, creates the client
     * and starts syncing.
     */
    suspend fun signIn(email: String, password: String): Result<MatrixClient> = runCatching {
        val login = MatrixClientAuthProviderData.classicLoginWithPassword(
            baseUrl = baseUrl,
            identifier = IdentifierType.Thirdparty(medium = "email", address = email.trim().lowercase()),
            password = password,
            initialDeviceDisplayName = Platform.deviceName,
        ).getOrThrow()

        // Wiping only after the login succeeds means a failed login keeps the old local data, and
        // the new client never starts on another account's leftovers.
        wipe()
        create(login).getOrThrow().also { c ->
            c.startSync()
            client = c
        }
    }

    /** Logs out, closes the client and wipes local chat data; failures are ignored. */
    suspend fun signOut() {
        client?.let { c ->
            runCatching { c.logout() }
            runCatching { c.closeSuspending() }
        }
        // Cleared and wiped even when logout or close failed.
        client = null
        wipe()
    }

    /** The current client is closed first: H2 keeps an open store alive past its deleted files. */
    private suspend fun wipe() {
        client?.let { runCatching { it.closeSuspending() } }
        client = null
        Platform.wipeChatData()
    }

    /** The rooms of the given client. */
    fun rooms(c: MatrixClient): Flow<List<Room>> = c.room.getAll().flattenValues().map { rooms -> rooms.toList() }


    /**
     * Groups the joined rooms into one company per joined space: the space's
     * linked channels plus the loose rooms that name it as their m.space.parent.
     */
    suspend fun companies(c: MatrixClient, rooms: List<Room>): List<Company> {
        val joined = rooms.filter { it.membership == Membership.JOIN }
        val byId = joined.associateBy { it.roomId }
        val held = HashSet<String>()
        // The pass number is taken before any suspending work, so each overlapping call gets a
        // distinct, increasing number. It later decides whether this pass may publish its
        // held-back set.
        val run = heldLock.withLock {
            heldRuns += 1
            heldRuns
        }
        val spaces = joined.filter { it.type == CreateEventContent.RoomType.Space }.map { it.roomId.full }.toSet()
        // Children come from the local state; a space without any falls back to the server.
        val childrenOf = spaces.associateWith { s ->
            runCatching {
                c.room.getAllState(RoomId(s), ChildEventContent::class).first()
                    .mapValues { (_, ev) -> runCatching { ev.first()?.content }.getOrNull() }
            }.getOrDefault(emptyMap())
                .ifEmpty { serverChildren(c, RoomId(s)) }
        }
        // A child whose content could not be read counts as linked.
        val linked = childrenOf.values.flatMap { m -> m.filterValues { it == null || it.via.isNotEmpty() }.keys }.toSet()
        // Rooms no space links to are attached to a space through their own m.space.parent.
        val loose = joined.filter {
            // A room linked by any space is excluded here, even if another space names it as its
            // parent. The first parent that is a joined space wins.
            it.type != CreateEventContent.RoomType.Space &&
                it.type?.name !in SUPPORT_ROOM_TYPES &&
                it.roomId.full !in linked
        }.mapNotNull { r ->
            runCatching { c.room.getAllState(r.roomId, ParentEventContent::class).first().keys }
                .getOrDefault(emptySet())
                .firstOrNull { it in spaces }
                ?.let { parent -> parent to r }
        }
        return joined.filter { it.type == CreateEventContent.RoomType.Space }.map { space ->
            val children = childrenOf[space.roomId.full] ?: emptyMap()
            // This uses the same linked rule as above. Child spaces are dropped, so nested spaces
            // never appear as channels.
            val channels = children.filterValues { it == null || it.via.isNotEmpty() }.keys
                .mapNotNull { byId[RoomId(it)] }
                .filter { it.type != CreateEventContent.RoomType.Space }
                .map { r ->
                    Channel(r.roomId, displayName(r), r.lastRelevantEventTimestamp?.toEpochMilliseconds() ?: 0L, r.lastRelevantEventId?.full)
                }
                .sortedWith(compareBy({ children[it.roomId.full]?.order }, { it.name }))
            if (channels.isEmpty() && children.isNotEmpty())
                println("[ls3] ${displayName(space)}: ${children.size} linked rooms, none in the joined list (${joined.size} joined)")
            val info = companyInfo(c, space.roomId)
            val sections = runCatching {
                // Missing or malformed JSON, or JSON that is not an object, falls back to an empty
                // map because runCatching also catches the cast failure.
                Json.parseToJsonElement(info["sections"] ?: "{}").let { (it as JsonObject).mapValues { it.value.jsonPrimitive.content } }
            }.getOrDefault(emptyMap())
            val locked = runCatching {
                (Json.parseToJsonElement(info["locked"] ?: "[]") as JsonArray).map { it.jsonPrimitive.content }.toSet()
            }.getOrDefault(emptySet())
            val kinds = groupKinds(c, channels.map { it.roomId } + loose.filter { it.first == space.roomId.full }.map { it.second.roomId })
            // Loose rooms without a group placement are held back, not shown.
            val groups = loose.filter { it.first == space.roomId.full }.mapNotNull { (_, r) ->
                placeGroup(kinds[r.roomId.full], false)?.let { vis ->
                    Channel(r.roomId, displayName(r), r.lastRelevantEventTimestamp?.toEpochMilliseconds() ?: 0L, r.lastRelevantEventId?.full, group = vis)
                } ?: run {
                    held.add(r.roomId.full)
                    null
                }
            }
            // A linked channel with a non-empty group placement is shown as a group and loses its
            // section and lock. Loose groups follow all channels, sorted by group.
            val shown = channels.map { ch ->
                placeGroup(kinds[ch.roomId.full], true)?.takeIf { it.isNotEmpty() }?.let { ch.copy(group = it) }
                    ?: ch.copy(section = sections[ch.roomId.full] ?: "", locked = ch.roomId.full in locked)
            } + groups.sortedBy { it.group }
            Company(space.roomId,
                info["name"]?.takeIf(String::isNotBlank) ?: displayName(space),
                space.avatarUrl, status = info["status"] ?: "normal",
                note = info["note"] ?: "", color = info["color"] ?: "#D6E2FF", channels = shown,
                parentId = info["parent"] ?: "", parentName = info["parent_name"] ?: "",
                headingOnly = info["heading"] == "true", type = info["type"] ?: "", isOwn = info["own"] == "true")
        }.let { providerOrder(it) }.also {
            // The held set is copied outside the lock so that the lock covers only the compare and
            // swap.
            val snap = held.toSet()
            // Publish only from a pass newer than the one last shown.
            heldLock.withLock {
                // If pass 3 has already published, pass 2 finishing later is dropped, so heldBack
                // never moves back to older data.
                if (run > heldShown) { heldShown = run; heldBack = snap }
            }
        }
    }
    suspend fun heldBack(): Set<String> = heldLock.withLock { heldBack }



    suspend fun privateChats(
        c: MatrixClient,
        rooms: List<Room>,
        companies: List<Company>,
    ): Pair<Company?, List<DmRequest>> {
        // a loose room is neither a space, a support room, a company room nor held back
        val companyRooms = companies.flatMap { it.channels.map { ch -> ch.roomId } + it.spaceId }.toSet()
        val held = heldBack()
        val loose = rooms.filter { r ->
            r.type != CreateEventContent.RoomType.Space &&
                !SUPPORT_ROOM_TYPES.contains(r.type?.name) &&
                r.roomId !in companyRooms &&
                r.roomId.full !in held
        }

        val chats = loose
            .filter { it.membership == Membership.JOIN }
            .mapNotNull { r ->
                // the peer is the first hero besides us; failing that, and only for a room
                // that maps to a company, any other member of the room
                val peer = r.name?.heroes?.firstOrNull { it != c.userId }
                    ?: run {
                        // Only rooms that map to a company may fall back to the member list, so
                        // other rooms without a hero are dropped.
                        if (dmCompany(c, r.roomId).isEmpty()) return@mapNotNull null
                        try {
                            c.user.getAll(r.roomId).first().keys.firstOrNull { it != c.userId }
                        } catch (_: Throwable) { null }
                    } ?: return@mapNotNull null
                val peerUser = try { c.user.getById(r.roomId, peer).first() } catch (_: Throwable) { null }
                // a peer that had joined before leaving has left; otherwise the invite was declined
                val state = when (peerUser?.event?.content?.membership) {
                    Membership.JOIN -> "open"
                    // A peer with no member event, or whose lookup failed, counts as still
                    // waiting.
                    Membership.INVITE, null -> "waiting"
                    else -> if ((peerUser?.event?.unsigned?.previousContent as? MemberEventContent)
                            ?.membership == Membership.JOIN) "left" else "declined"
                }
                // prefer a display name over the localpart: member name, member event, profile
                val ev = peerUser?.event?.content
                // A member name starting with "@" is taken as a raw user ID and skipped in favour
                // of a real display name.
                val peerName = peerUser?.name
                    ?.takeIf { !it.startsWith("@") }
                    ?: ev?.displayName
                    ?: try {
                        c.api.user.getProfileField(peer, ProfileField.DisplayName.Key).getOrThrow().value
                    } catch (_: Throwable) { null }
                    ?: peer.localpart
                // A room with no relevant event gets timestamp 0, so it sorts after every dated
                // chat.
                Channel(
                    r.roomId,
                    peerName,
                    r.lastRelevantEventTimestamp?.toEpochMilliseconds() ?: 0L,
                    r.lastRelevantEventId?.full,
                    state,
                    peer,
                    dmCompany(c, r.roomId),
                )
            }

        // pending DM invites become requests
        val requests = loose
            .filter { it.membership == Membership.INVITE }
            .mapNotNull { r ->
                val me = try { c.user.getById(r.roomId, c.userId).first() } catch (_: Throwable) { null }
                // the inviter, else another hero; without either the room is skipped
                val inviter = me?.event?.sender ?: r.name?.heroes?.firstOrNull { it != c.userId }
                    ?: return@mapNotNull null
                val who = try { c.user.getById(r.roomId, inviter).first()?.name } catch (_: Throwable) { null }
                DmRequest(r.roomId, inviter, who ?: inviter.localpart,
                    me?.event?.originTimestamp ?: 0L)
            }

        // The pseudo company exists only when there is at least one chat; pending requests are
        // returned even when it is null.
        val co = if (chats.isEmpty()) null else Company(
            PRIVATE_ID, "Private Messages", null, "normal",
            "", "#E9EDF3",
            chats.sortedByDescending { it.lastActivity },
            `private` = true,
        )
        // Newest requests come first; a request with no invite timestamp (0) sorts last.
        return co to requests.sortedByDescending { it.time }
    }


    // Returns the known kind of each room, looking up the rooms that are not cached yet.
    private suspend fun groupKinds(c: MatrixClient, rooms: List<RoomId>): Map<String, String> {
        // Only uncached rooms are fetched, each concurrently below.
        val todo = groupKindLock.withLock { rooms.filter { !groupKind.containsKey(it.full) } }
        val learned = Ref.BooleanRef()
        try {
            // A failure other than a missing marker is not cached, so that room is looked up
            // again next call.
            learnAllGroupKinds(todo, c, learned)
        } finally {
            if (todo.isNotEmpty()) {
                // Runs even when the lookup was cancelled.
                withContext(NonCancellable) { saveGroupKinds(learned) }
            }
        }
        // Only rooms with a cached kind appear, so failed lookups are absent from the map.
        return groupKindLock.withLock {
            rooms.mapNotNull { room ->
                val r = room.full
                groupKind[r]?.let { r to it }
            }.toMap()
        }
    }

    // "public" or "private" from the raw content; "" when there is no content and it was not found.
    internal fun kindFrom(raw: JsonObject?, notFound: Boolean): String? =
        raw?.let {
            (it["visibility"] as? JsonPrimitive)?.content?.takeIf { v -> v == "public" || v == "private" }
                ?: "private"
        } ?: if (notFound) "" else null

    /**
     * True only for a server NotFound error response; null or other errors give false.
     */
    internal fun noMarker(e: Throwable?): Boolean =
        (e as? MatrixServerException)?.errorResponse is ErrorResponse.NotFound

    /**
     * Linked with kind null or "" gives ""; unlinked gives null for either.
     */
    internal fun placeGroup(kind: String?, linked: Boolean): String? =
        if (linked) kind?.takeIf { it.isNotEmpty() } ?: ""
        else kind?.takeIf { it.isNotEmpty() }

    private suspend fun dmCompany(c: MatrixClient, room: RoomId): String {
        dmCompanies[room.full]?.let { return it }
        val result = c.api.room.getStateEventContent(DM_STATE, room)
        val content = result.getOrNull()
        // Content without a "company" field is cached as "".
        val found = if (content != null) {
            (content as? UnknownEventContent)?.raw?.get("company")?.jsonPrimitive?.content ?: ""
        } else {
            // Only a missing marker is cached; other failures are tried again next time.
            if ((result.exceptionOrNull() as? MatrixServerException)?.statusCode != HttpStatusCode.NotFound) return ""
            ""
        }
        dmCompanies[room.full] = found
        return found
    }


    // Top-level companies in a fixed order, each followed by its own children sorted by title.
    fun providerOrder(list: List<Company>): List<Company> {
        val ids = list.map { it.spaceId.full }.toSet()
        // A company whose parent is not in the list is treated as top-level.
        val tops = list.filter { c -> c.parentId.isEmpty() || c.parentId !in ids }.sortedWith(
            compareBy<Company>(
                { if (it.type == COMPANY_PROVIDER_TYPE) 0 else 1 },
                { if (it.isOwn) 0 else 1 },
                { companyTitle(it).lowercase() },
            )
        )
        val out = ArrayList<Company>()
        for (top in tops) {
            // Only direct children of a top-level company are added after it.
            out += listOf(top) + list.filter { it.parentId == top.spaceId.full }.sortedBy { companyTitle(it).lowercase() }
        }
        return out
    }

    /**
     * The `m.space.child` events of a space, read from the server and cached for a minute.
     * Gives up after five seconds and then yields an empty map.
     */
    private suspend fun serverChildren(c: MatrixClient, spaceId: RoomId): Map<String, ChildEventContent> {
        // The lock guards only the map read and write, not the fetch, so two callers may fetch the
        // same space at once; the later write wins.
        childLock.withLock { childAsked[spaceId.full] }?.let { (at, map) ->
            if (at.elapsedNow() < Duration.parse("60s")) return map
        }
        val got = withTimeoutOrNull(5_000) { c.api.room.getState(spaceId) }?.getOrNull()
            ?.mapNotNull { ev ->
                val content = ev.content as? ChildEventContent ?: return@mapNotNull null
                // Keyed by state key, which for `m.space.child` is the child room id.
                ev.stateKey to content
            }
            ?.toMap() ?: emptyMap()
        if (got.isNotEmpty()) {
            println("[ls3] ${spaceId.full}: no channel links in the local cache, ${got.size} from the server")
        }
        // The empty result of a timeout or failed request is cached too, so that space is not
        // asked again for a minute.
        childLock.withLock { childAsked[spaceId.full] = TimeSource.Monotonic.markNow() to got }
        return got
    }

    /** Company card state. UnknownEventContent is returned by SDK for non-standard events. */
    private suspend fun companyInfo(c: MatrixClient, spaceId: RoomId): Map<String, String> {
        // A missing event or a failed request also yields an empty map.
        return runCatching {
            val s = (c.api.room.getStateEventContent(COMPANY_STATE, spaceId)
                .getOrThrow() as? UnknownEventContent)?.raw
            // A non-primitive value makes jsonPrimitive throw, so runCatching turns the whole card
            // into an empty map.
            s?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap()
        }.getOrDefault(emptyMap())
    }


    sealed interface Activation {
        data class Connected(val client: MatrixClient) : Activation
        data class NeedEmailCode(val challenge: String, val email: String, val minutes: Int) : Activation
    }
    /**
     * A missing or non-primitive field gives null.
     */
    private fun activateStringField(json: JsonObject, k: String): String? =
        (json[k] as? JsonPrimitive)?.content

    private fun portalSignInStringField(json: JsonObject, k: String): String? =
        (json[k] as? JsonPrimitive)?.content

    private fun HttpTimeoutConfig.portalHttpTimeoutConfig(connectMs: Long, requestMs: Long) {
        connectTimeoutMillis = connectMs
        requestTimeoutMillis = requestMs
    }

    private fun HttpClientConfig<*>.portalHttpConfig(connectMs: Long, requestMs: Long) {
        // Non-2xx responses are returned to the caller instead of being thrown.
        expectSuccess = false
        install(HttpTimeout) {
            portalHttpTimeoutConfig(connectMs, requestMs)
        }
    }

    private fun ClientEvent.RoomEvent<*>.isMessageNotReactionOrRedaction(): Boolean =
        this is ClientEvent.RoomEvent.MessageEvent<*> &&
            content !is ReactionEventContent &&
            content !is RedactionEventContent

    private fun MatrixClientConfiguration.createConfig() {
        // The client engine is replaced only when the platform supplies a factory; otherwise the
        // library default stays.
        Platform.httpEngine?.invoke()?.let { httpClientEngine = it }
        // Sent outbox messages are removed 60 seconds after sending.
        deleteSentOutboxMessageDelay = Duration.parse("60s")
        syncErrorDelayConfig = RetryFlowDelayConfig(
            scheduleLimit = Duration.parse("10s")
        )
        // Only messages other than reactions and redactions count as relevant events.
        lastRelevantEventFilter = { it.isMessageNotReactionOrRedaction() }
    }

    /** Sort key from the space child order; children without an order sort last. */
    private fun Channel.childOrder(children: Map<String, ChildEventContent>): String =
        children[roomId.full]?.order ?: "\uFFFF"

    private fun Channel.name(): String = name

    private fun Company.hasParent(): Boolean = parentId.isNotEmpty()

    /**
     * Companies without a parent name sort under their own name, ignoring case.
     */
    private fun Company.parentNameSortKey(): String =
        (parentName.ifEmpty { name }).lowercase()

    private fun Company.nameSortKey(): String = name.lowercase()

    /**
     * Rooms without an explicit name show their full room ID.
     */
    fun displayName(r: Room): String = r.name?.explicitName ?: r.roomId.full

    suspend fun image(c: MatrixClient, mxc: String, size: Long = 96): ByteArray? =
        runCatching {
            // The same 4,000,000-byte cap goes to the server request and to the local read, so an
            // oversized body fails here and comes back as null.
            val bytes = 4_000_000L
            c.media.getThumbnail(mxc, size, size).getOrThrow().toByteArray(maxSize = bytes)
        }.getOrNull()
}

/** The custom room types of customer support rooms, which the desk lists instead of the chat. */
internal val SUPPORT_ROOM_TYPES: Set<String?> = setOf("ca.ls3.support", "ca.ls3.support.relay")

/** The company type that marks a provider; providers list first. */
internal const val COMPANY_PROVIDER_TYPE = "provider"

/** The name a company is listed under. */
internal fun companyTitle(c: Company): String = c.name.ifBlank { c.spaceId.full }

/** A text field of the portal's answer, or null when it is missing or not a primitive. */
internal fun jsonString(o: JsonObject, k: String): String? = (o[k] as? JsonPrimitive)?.contentOrNull
