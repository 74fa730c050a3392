package ca.ls3.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.key
import de.connect2x.trixnity.client.media
import de.connect2x.trixnity.client.room
import de.connect2x.trixnity.client.store.RoomOutboxMessage
import de.connect2x.trixnity.client.store.TimelineEvent
import de.connect2x.trixnity.client.user
import de.connect2x.trixnity.client.user.canSendEvent
import de.connect2x.trixnity.client.verification.VerificationService.SelfVerificationMethods
import de.connect2x.trixnity.clientserverapi.client.UIA
import de.connect2x.trixnity.core.ErrorResponse
import de.connect2x.trixnity.core.MatrixServerException
import de.connect2x.trixnity.core.model.EventId
import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.UserId
import de.connect2x.trixnity.core.model.events.ClientEvent
import de.connect2x.trixnity.core.model.events.m.RelatesTo
import de.connect2x.trixnity.core.model.events.m.room.ImageInfo
import de.connect2x.trixnity.core.model.events.m.room.RoomMessageEventContent
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.contentOrNull

// Largest file that may be uploaded: 100 MiB.
internal const val MAX_UPLOAD = 100L * 1024 * 1024

// The video and picture types that can be sent to the customer's app.
internal val RELAY_VIDEOS = setOf("video/mp4", "video/quicktime")
internal val RELAY_PICTURES = setOf("image/jpeg", "image/png", "image/webp", "image/gif")

internal const val NOT_FOR_CUSTOMER =
    "Only pictures and MP4 or MOV videos can be sent to the customer's app. " +
        "Describe anything else in a message."

// How the message for a deactivated account begins.
internal const val DEACTIVATED_START = "Your account is currently deactivated"

// How long a sent message may still be edited: one hour.
internal const val EDIT_WINDOW_MS = 60L * 60 * 1000

// Room tags for favourite and muted conversations.
internal const val FAVOURITE_TAG = "m.favourite"
internal const val MUTED_TAG = "u.ls3.muted"

// The app id and gateway URL that push notifications are registered under.
internal const val PUSH_APP_ID = "YOUR_PUSH_APP_ID"
internal const val PUSH_URL = "https://pbx.support.example:8098/_matrix/push/v1/notify"

internal val POPUP_CHOICES = listOf(5, 8, 15, 30, 0)

// The content key of a call notice, and the form of a call join link.
internal const val CALL_TYPE = "ca.ls3.call"
/**
 * The whole link must match, with an m of 4 to 40 and a p of 4 to 64 letters or digits.
 */
internal val CALL_LINK = Regex("^https://[A-Za-z0-9.-]+/\\?m=[A-Za-z0-9]{4,40}&p=[A-Za-z0-9]{4,64}$")

// Ring time of 45 seconds and notification freshness of 10 minutes.
internal const val RING_MS = 45_000L
internal const val NOTIFY_FRESH_MS = 10L * 60 * 1000

internal const val GROUP_RING = 8

// The text as HTML, each tagged @name linked to its user at matrix.to. Longest
// name first so a shorter one sharing its prefix does not take its place.
// Newlines become <br>, everything else is escaped.
fun mentionHtml(text: String, tagged: Map<String, UserId>): String {
    // The '&' is replaced first so the entities added by the later replaces are not escaped a
    // second time.
    fun esc(t: String) = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    val out = StringBuilder()
    var i = 0
    val names = tagged.keys.sortedByDescending { it.length }
    while (i < text.length) {
        // The names are sorted longest first, so firstOrNull takes the longest tagged name that
        // matches here, and a shorter name sharing its prefix cannot split it.
        val name = if (text[i] == '@') names.firstOrNull { mentionAt(text, i, it) } else null
        if (name != null) {
            // The user id is escaped too, since it sits inside a quoted attribute.
            out.append("<a href=\"https://matrix.to/#/").append(esc(tagged.getValue(name).full))
                .append("\">").append(esc(name)).append("</a>")
            // Skips the '@' as well as the name, so "@Ann" advances 4 characters.
            i += name.length + 1
        } else {
            out.append(if (text[i] == '\n') "<br>" else esc(text[i].toString()))
            i++
        }
    }
    return out.toString()
}

// The join link out of a call notice, or null when there is none or it is not
// an https link shorter than 600 characters.
internal fun callOf(raw: JsonObject): CallInfo? {
    val content = raw[CALL_TYPE] as? JsonObject ?: return null
    // Any other link drops the whole notice, not just the link.
    val link = (content["link"] as? JsonPrimitive)?.content?.takeIf { it.startsWith("https://") && it.length < 600 }
        ?: return null
    return CallInfo(
        link,
        (content["video"] as? JsonPrimitive)?.content == "true",
        (content["expires"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L,
    )
}

// A message's choices from its raw content: entries that aren't objects or have
// no label are dropped, labels are trimmed and cut to 80 characters, and only
// scan and photo are kept as actions, any other leaving a plain answer. At most 12.
internal fun choicesOf(raw: JsonObject): List<Choice> =
    (raw["ca.ls3.choices"] as? JsonArray).orEmpty().mapNotNull { element ->
        val obj = element as? JsonObject ?: return@mapNotNull null
        // Trimming comes before the cut, so surrounding spaces do not count toward the 80, and an
        // all-space label ends up empty and is dropped.
        val label = (obj["label"] as? JsonPrimitive)?.content?.trim()
            ?.take(80)?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        val action = (obj["action"] as? JsonPrimitive)?.content
            ?.takeIf { it == "scan" || it == "photo" }.orEmpty()
        Choice(label, action)
    }.take(12)

// The text without its numbered list, which the choice buttons stand for; the blank lines
// left where the list was close up to one.
internal fun withoutChoiceList(text: String): String =
    text.lines().filterNot { Regex("^\\s*\\d{1,3}[.)]\\s").containsMatchIn(it) }
        .joinToString("\n").replace(Regex("\n{3,}"), "\n\n").trim()

/**
 * Returns the number of failed checks, so 0 means all passed; each failure is also printed.
 */
fun choiceCheck(): Int {
    var fails = 0
    fun ok(what: String, cond: Boolean) { if (!cond) { fails++; println("choice check FAIL: $what") } }
    // Blank, label-less and non-object entries drop; only scan and photo are actions.
    val raw = Json.parseToJsonElement(
        """{"msgtype":"ca.ls3.choice","body":"Which one?","ca.ls3.choices":[
        {"label":"40 Example Ave, Springfield"},{"label":"Scan the MAC","action":"scan"},{"label":"Take a picture","action":"photo"},
        {"label":"  "},{"action":"scan"},{"label":"Odd","action":"rm -rf"},7]}""") as JsonObject
    val c = choicesOf(raw)
    ok("labels kept, blanks and non-objects dropped: $c",
        c.map { it.label } == listOf("40 Example Ave, Springfield", "Scan the MAC", "Take a picture", "Odd"))
    ok("actions: scan / photo only, anything else a plain answer",
        c.map { it.action } == listOf("", "scan", "photo", ""))
    ok("no choices field = none", choicesOf(JsonObject(emptyMap())).isEmpty())

    // The numbered list is stripped from the text.
    val strip = withoutChoiceList(
        "**Which customer?** 3 match:\n\n1. **Ann** · 1 Elm St\n2. **Bo**\n\nTap one or reply with its number.")
    ok("numbered list dropped while buttons show: $strip",
        strip == "**Which customer?** 3 match:\n\nTap one or reply with its number.")
    // An earlier message of mine must not close the question.
    val q = Message("q", UserId("@h:x"), "Helper", "Which?", 2L, false, false, false)
    val mineOld = Message("a", UserId("@me:x"), "Me", "add device", 1L, true, false, false)
    val mineNew = mineOld.copy(id = "b", time = 3L)
    // These lists run newest first, so the entries before the question are the ones sent after it.
    ok("my older message does not close the question",
        listOf(q, mineOld).let { l -> l.take(l.indexOf(q)).none { it.mine } })
    ok("my newer answer closes it",
        listOf(mineNew, q, mineOld).let { l -> !l.take(l.indexOf(q)).none { it.mine } })
    return fails
}

/**
 * The support chat's state: the signed-in client and the collectors that follow it, the companies,
 * channels and direct messages, the open timeline, and the desk, meet, files and calendar stores.
 * Everything a screen shows is Compose state here or in those stores.
 */
class AppState(val scope: CoroutineScope) {
    /** A person who can be messaged; [where] names their companies. */
    data class Person(
        val id: UserId, val name: String, val where: String = "", val team: Boolean = false,
        val spaceSlug: RoomId? = null, val altName: String = "", val shownAs: String = "",
        val title: String = "", val home: String = "",
    )
    /** Presence order: online members list first. */
    enum class Seen { Online, Away, Offline }
    data class Member(val id: UserId, val name: String, val seen: Seen, val team: Boolean, val away: String?)
    /** A person an admin manages through the portal. */
    data class ManagedPerson(val id: Int, val name: String, val role: String, val active: Boolean, val connected: Boolean, val email: String,
        /** Company id to the ids of the channels they are in there. */
        val where: Map<Int, Set<Int>> = emptyMap())
    data class ManagedCompany(val id: Int, val name: String, val channels: List<Pair<Int, String>>)
    /** A portal answer that is not a success, with the portal's own message where it gave one. */
    class PortalError(message: String, val status: Int = 0) : Exception(message)
    enum class Backup { Done, Stuck, Later }

    var client: MatrixClient? by mutableStateOf(null); private set
    var phase by mutableStateOf(Phase.Loading)
    /** The signed-in user's full id, "" when signed out. */
    var userId by mutableStateOf(""); private set
    var userName by mutableStateOf("")
    var appProfile by mutableStateOf<AppProfile?>(null)
    var signingOut by mutableStateOf(false); private set
    var deactivated by mutableStateOf(false)
    var deactivatedUser by mutableStateOf<UserId?>(null)
    var resyncing = false
    /** The connect link or code being activated, and the e-mail step it is waiting on. */
    var connectInput by mutableStateOf("")
    var emailStep by mutableStateOf<Session.Activation.NeedEmailCode?>(null)
    var connectError by mutableStateOf<String?>(null)
    var update by mutableStateOf<AvailableUpdate?>(null)
    var updateProgress by mutableStateOf(0f)

    // Settings kept on the device.
    var theme by mutableStateOf(ThemeChoice.System)
    var popupSecs by mutableStateOf(8)
    var soundOn by mutableStateOf(true)
    var lastNotified = 0; private set
    private val toOpen = HashMap<Int, () -> Unit>()
    private var shown = false

    // Companies, channels and where the user is.
    var companies by mutableStateOf<List<Company>>(emptyList())
    var privates by mutableStateOf<Company?>(null)
    var openCompany by mutableStateOf<RoomId?>(null)
    var tab by mutableStateOf(Tab.Inbox)
    var inboxTab by mutableStateOf(false)
    var privateTab by mutableStateOf(false)
    var supportTab by mutableStateOf(false)
    var activityFirst = false
    var openChannel by mutableStateOf<RoomId?>(null); private set
    var initialSynced by mutableStateOf(false)
    var firstPass = true
    var manageKey = ""
    var broadcastOpen by mutableStateOf(false)
    var broadcastResult by mutableStateOf<String?>(null)
    var order by mutableStateOf(Platform.readText("order.txt")?.lines()?.filter { it.isNotBlank() } ?: emptyList()); private set
    val roomActivity = mutableStateMapOf<RoomId, Long>()
    val lastRead = mutableStateMapOf<RoomId, Long>()
    val heldSince = mutableStateMapOf<RoomId, Long>()
    val newCount = mutableStateMapOf<RoomId, Int>()
    val logos = mutableStateMapOf<String, ByteArray>()
    val previews = mutableStateMapOf<RoomId, String>()
    /** Announcement channels the user may post in. */
    val postable = mutableStateMapOf<RoomId, Boolean>()
    var favourites by mutableStateOf<Set<String>>(emptySet())
    var muted by mutableStateOf<Set<String>>(emptySet())
    val mentionAt = mutableStateMapOf<RoomId, Pair<EventId, Long>>()

    // Direct messages and people.
    var requests by mutableStateOf<List<DmRequest>>(emptyList())
    val requestsSeen = mutableSetOf<String>()
    val autoTried = mutableSetOf<String>()
    val autoAccepting = mutableSetOf<String>()
    val dmNames = mutableStateMapOf<String, String>()
    var dmError by mutableStateOf<String?>(null)
    var dmPickerOpen by mutableStateOf(false)
    var dmPickerCompany by mutableStateOf<Company?>(null)
    var dmPopupName by mutableStateOf<String?>(null)
    var dmTarget by mutableStateOf<DmTarget?>(null)
    var busy by mutableStateOf(false)
    var people by mutableStateOf<List<Person>>(emptyList())
    var members by mutableStateOf<List<Member>>(emptyList())
    var managed by mutableStateOf<List<ManagedPerson>>(emptyList())
    var managedCompanies by mutableStateOf<List<ManagedCompany>>(emptyList())
    var manageMsg by mutableStateOf<String?>(null)
    var manageErr by mutableStateOf<String?>(null)
    var personOpen by mutableStateOf<ManagedPerson?>(null)

    // The open timeline, newest message first.
    val pageSize = MutableStateFlow(PAGE)
    var messages by mutableStateOf<List<Message>>(emptyList())
    var moreHistory by mutableStateOf(false)
    var jumpTo by mutableStateOf<String?>(null)
    var jumpPages = 0
    val edits = HashMap<String, UserId>()
    val pictures = mutableStateMapOf<String, ByteArray>()
    val receiptSent = HashMap<String, String>()
    var draft by mutableStateOf("")
    var sendError by mutableStateOf<String?>(null)
    var fileNotice by mutableStateOf<String?>(null)
    var preview by mutableStateOf<FilePreview?>(null)
    var ringing by mutableStateOf<Ringing?>(null)
    var callBusy by mutableStateOf(false)

    // Search over what this device has seen.
    val index = SearchIndex()
    var query by mutableStateOf("")
    var results by mutableStateOf<List<SearchIndex.Entry>>(emptyList())

    val desk = SupportDesk(this, scope)
    val meet = MeetStore(this)
    val files = FilesState(this)
    val calendar = CalendarState(this)
    val groups = GroupChats(this, scope)

    private var session: Job? = null
    private var channelJob: Job? = null

    init {
        Platform.readText("chat-settings.txt")?.lines()?.forEach { l ->
            val (k, v) = l.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (k) {
                "theme" -> ThemeChoice.entries.firstOrNull { it.name == v }?.let { theme = it }
                "popup" -> v.toIntOrNull()?.takeIf { it in POPUP_CHOICES }?.let { popupSecs = it }
                "sound" -> soundOn = v != "off"
            }
        }
        readPairs("read.txt").forEach { (k, v) -> v.toLongOrNull()?.let { lastRead[RoomId(k)] = it } }
        readPairs("dmnames.txt").forEach { (k, v) -> dmNames[k] = v }
        readPairs("mentions.txt").forEach { (k, v) ->
            val (ev, at) = v.split('\t').let { it[0] to it.getOrElse(1) { "" }.toLongOrNull() }
            if (at != null) mentionAt[RoomId(k)] = EventId(ev) to at
        }
    }

    /** Restores the stored session, if any, and starts following it. */
    fun start() {
        index.load()
        appProfile = Platform.readText("profile.json")?.let { runCatching { profileOf(Json.parseToJsonElement(it) as JsonObject) }.getOrNull() }
        scope.launch {
            val c = restoreClient()
            if (c == null) phase = Phase.SignedOut else follow(c)
        }
    }

    /** Sets up a freshly signed-in or restored client and starts every collector on it. */
    private fun follow(c: MatrixClient) {
        client = c
        userId = c.userId.full
        deactivated = false
        phase = Phase.SignedIn
        session?.cancel()
        Platform.vpnEnroll?.invoke(this)
        // Outside the session, so a sign-out it starts does not cancel it before it is done.
        scope.launch { watchSignedIn(c) }
        session = scope.launch {
            launch { collectSignedInRooms(c) }
            launch { observeDisplayName(c) }
            launch { collectNotifications(c, scope) }
            launch { watchMuteRules(c) }
            launch { watchRooms(c) }
            launch { ensureKeyBackup(c) }
            launch { indexForever() }
            launch { snapshotFlow { initialSynced }.first { it }; backfill(c) }
            desk.refresh()
            groups.refresh()
            meet.refresh()
            files.refresh()
        }
    }

    /** Follows the tags and read receipts of the joined rooms as the room list changes. */
    private suspend fun watchRooms(c: MatrixClient) {
        snapshotFlow { all().flatMap { co -> co.channels.map { it.roomId } }.toSet() }.collectLatest { rooms ->
            coroutineScope {
                launch { FavouriteRoomWatcher(c, this@AppState).watch(rooms) }
                launch { watchReadElsewhereRooms(rooms, c) }
            }
        }
    }

    /** Indexes each room's history back to where the index already reaches. */
    private suspend fun backfill(c: MatrixClient) {
        val n = Ref.IntRef()
        for (room in all().flatMap { co -> co.channels.map { it.roomId } }) {
            val last = runCatching { LastTimelineEventFetch(c, room)() }.getOrNull() ?: continue
            runCatching { RoomBackfill(c, room, last, index.isDone(room.full), this, Ref.BooleanRef(), n)() }
                .onSuccess { index.markDone(room.full) }
        }
        saveIndex()
    }

    /** Activates a connect link or code; an e-mailed code may be asked for first. */
    fun openLink(link: String) {
        connectInput = link.removePrefix("ls3support:")
        scope.launch {
            connectError = TrimmedInputSetup({ input -> activated(Session.activate(input)) }, connectInput)()
        }
    }

    /** Finishes an activation with the code from the e-mail. */
    fun confirmEmailCode(code: String) {
        val step = emailStep ?: return
        scope.launch { connectError = activated(AppStateConfirmEmailCode(this@AppState, step, code.trim())()) }
    }

    private fun activated(r: Result<Session.Activation>): String? = r.fold({ a ->
        when (a) {
            is Session.Activation.NeedEmailCode -> emailStep = a
            is Session.Activation.Connected -> { emailStep = null; follow(a.client) }
        }
        null
    }, { it.message ?: "Could not connect." })

    /** Signs in through the portal; the profile it answers with is kept on the device. */
    suspend fun portalSignIn(email: String, password: String): String? = signInToPortal(email, password).fold({ (c, json) ->
        Platform.writeText("profile.json", json.toString())
        appProfile = profileOf(json)
        follow(c)
        null
    }, { it.message ?: "Could not sign in." })

    /** Signs out and forgets this account's chats on the device. */
    fun signOut(): Job {
        signingOut = true
        session?.cancel(); closeChannel()
        return scope.launch {
            try {
                signOutSession()
            } finally {
                client = null; userId = ""; userName = ""; phase = Phase.SignedOut
                companies = emptyList(); privates = null; requests = emptyList(); people = emptyList()
                lastRead.clear(); roomActivity.clear(); mentionAt.clear(); dmNames.clear(); newCount.clear()
                listOf("read.txt", "dmnames.txt", "mentions.txt", "profile.json").forEach { Platform.writeText(it, "") }
                appProfile = null; firstPass = true; activityFirst = false; index.wipe()
                desk.reset(); meet.reset(); calendar.reset(); groups.reset(); backupProblem = null
                Platform.vpnForget?.invoke()
                signingOut = false
            }
        }
    }

    /** A JSON call to the support portal, signed with the chat's access token. */
    suspend fun portal(method: HttpMethod, path: String, body: JsonObject? = null): JsonObject {
        val text = portalCall(method, path, body?.toString()?.encodeToByteArray(), "application/json").decodeToString()
        return runCatching { Json.parseToJsonElement(text.ifBlank { "{}" }) as JsonObject }
            .getOrElse { throw PortalError("Unexpected answer from the support portal.") }
    }

    /** A portal call whose request and answer are raw bytes, as for files. */
    suspend fun portalBytes(method: HttpMethod, path: String, body: ByteArray? = null, mime: String? = null): ByteArray =
        portalCall(method, path, body, mime)

    private suspend fun portalCall(method: HttpMethod, path: String, body: ByteArray?, mime: String?): ByteArray {
        // The signed-in client's own HTTP client carries its access token to the same host.
        val shared = client?.api?.baseClient?.baseClient
        val engine = if (shared == null) Platform.httpEngine?.invoke() else null
        val http = shared ?: if (engine != null) HttpClient(engine) else HttpClient()
        try {
            val r = try {
                http.request("${Session.baseUrl}$path") {
                    this.method = method
                    if (body != null) {
                        mime?.let { contentType(ContentType.parse(it)) }
                        setBody(body)
                    }
                }
            } catch (e: ResponseException) { e.response }
            val bytes = r.bodyAsBytes()
            if (r.status.isSuccess()) return bytes
            val why = runCatching { jsonString(Json.parseToJsonElement(bytes.decodeToString()) as JsonObject, "error") }.getOrNull()
            throw PortalError(why ?: "The support portal answered ${r.status.value}.", r.status.value)
        } catch (e: PortalError) {
            throw e
        } catch (e: MatrixServerException) {
            // The signed-in client's own HTTP client turns an error answer into this before it is read.
            throw PortalError(e.errorResponse.takeIf { it !is ErrorResponse.BadJson }?.error ?: "The support portal answered ${e.statusCode.value}.", e.statusCode.value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw PortalError("Couldn't reach the support portal. Try again.")
        } finally {
            if (shared == null) { http.close(); engine?.close() }
        }
    }

    // ---- where the user is ----

    fun all(): List<Company> = companies + listOfNotNull(privates)
    fun company(id: RoomId): Company? = all().firstOrNull { it.spaceId == id }
    fun companyOf(room: RoomId): Company? = all().firstOrNull { co -> co.channels.any { it.roomId == room } }
    fun channel(room: RoomId): Channel? = all().firstNotNullOfOrNull { co -> co.channels.firstOrNull { it.roomId == room } }
    fun isDm(room: RoomId): Boolean = privates?.channels?.any { it.roomId == room } == true
    fun isMuted(room: RoomId): Boolean = room.full in muted
    /** Channels the company locks for announcements. */
    fun isAnnouncements(ch: Channel): Boolean = ch.locked

    /** Every channel with its company, latest activity first. */
    fun inbox(): List<Pair<Company, Channel>> =
        all().flatMap { co -> co.channels.map { co to it } }.sortedWith(ChannelPairActivityDescendingComparator())

    fun unread(ch: Channel): Boolean {
        val read = lastRead[ch.roomId] ?: return false
        return (roomActivity[ch.roomId] ?: ch.lastActivity) > read && !chatVisible(ch.roomId)
    }

    fun mentionUnread(room: RoomId): Boolean =
        mentionAt[room]?.let { (_, at) -> at > (lastRead[room] ?: 0L) && !chatVisible(room) } == true

    fun openInbox(closeChat: Boolean) {
        inboxTab = true; privateTab = false; supportTab = false; openCompany = null
        if (closeChat) closeChannel()
    }
    fun openPrivate() { privateTab = true; inboxTab = false; supportTab = false }
    fun openSupport() { supportTab = true; inboxTab = false; privateTab = false; desk.refresh() }

    /** Opens a room picked from a list, switching to its company or to the private messages. */
    fun openFromList(room: RoomId) {
        if (isDm(room)) openPrivate() else companyOf(room)?.let { openCompany = it.spaceId }
        openChannel(room)
    }

    /** Opens a room at the message that mentioned the user. */
    fun openMention(room: RoomId) {
        jumpTo = mentionAt[room]?.first?.full
        jumpPages = 0
        openFromList(room)
    }

    fun openChannel(room: RoomId) {
        if (openChannel != room) {
            channelJob?.cancel()
            messages = emptyList(); members = emptyList(); moreHistory = false; pageSize.value = PAGE
            openChannel = room
            val c = client ?: return
            channelJob = scope.launch {
                launch { observeChannel(c, room) }
                launch { watchMembers(c, room, this@AppState) }
            }
        }
        if (chatVisible(room)) markRead(room)
    }

    fun closeChannel() {
        channelJob?.cancel(); channelJob = null
        openChannel = null; messages = emptyList(); members = emptyList(); jumpTo = null
    }

    /** One step back through what is open; false when there is nothing left to close. */
    fun stepBack(): Boolean = when {
        preview != null -> { preview = null; true }
        groups.back() -> true
        dmPickerOpen -> { dmPickerOpen = false; true }
        broadcastOpen -> { broadcastOpen = false; true }
        personOpen != null -> { personOpen = null; true }
        openChannel != null -> { closeChannel(); true }
        else -> false
    }

    /** Whether the chat is on screen; an open room shown again counts as read. */
    fun showing(on: Boolean) {
        shown = on
        if (on) openChannel?.let(::markRead)
    }

    fun chatVisible(room: RoomId): Boolean = shown && openChannel == room

    // ---- read state ----

    /** The first sight of a channel marks what it held as read. */
    fun seen(ch: Channel, synced: Boolean) {
        if (ch.roomId !in lastRead && (ch.lastActivity > 0 || synced)) seenRoom(ch.roomId, ch.lastActivity)
    }

    fun seenRoom(room: RoomId, at: Long) {
        if (room in lastRead) return
        lastRead[room] = at
        saveRead()
    }

    fun markRead(room: RoomId) {
        val at = maxOf(roomActivity[room] ?: 0L, channel(room)?.lastActivity ?: 0L)
        if ((lastRead[room] ?: -1L) < at) { lastRead[room] = at; saveRead() }
        newCount.remove(room)
        val c = client ?: return
        val ev = channel(room)?.lastEventId ?: return
        if (receiptSent[room.full] == ev) return
        receiptSent[room.full] = ev
        scope.launch { tellOtherDevices(c, room.full, ev) }
    }

    fun saveRead() = writePairs("read.txt", lastRead.map { (k, v) -> k.full to v.toString() })
    fun saveMentions() = writePairs("mentions.txt", mentionAt.entries.map { (k, v) -> k.full to "${v.first.full}\t${v.second}" })
    fun saveDmNames() = writePairs("dmnames.txt", dmNames.toList())
    fun saveOrder(ids: List<String>) { order = ids; Platform.writeText("order.txt", ids.joinToString("\n")) }

    /** Keeps the theme, pop-up time and sound settings on the device. */
    fun saveSettings() = Platform.writeText("chat-settings.txt", "theme=${theme.name}\npopup=$popupSecs\nsound=${if (soundOn) "on" else "off"}")

    // ---- notifications ----

    /** Remembers what a notification about to be shown opens when clicked. */
    fun noteOpen(action: () -> Unit) {
        lastNotified++
        toOpen[lastNotified] = action
        toOpen.keys.removeAll { it <= lastNotified - 50 }
    }

    fun openNotified(key: Int) { toOpen.remove(key)?.invoke() }

    /** A fresh message from someone else is worth a pop-up; pop-ups set to 0 show none. */
    fun worthAPopUp(te: TimelineEvent): Boolean =
        popupSecs > 0 && Platform.now() - te.event.originTimestamp < NOTIFY_FRESH_MS &&
            te.content?.getOrNull() is RoomMessageEventContent

    fun callAllowed(call: CallInfo): Boolean =
        CALL_LINK.matches(call.link) && (call.expires == 0L || call.expires > Platform.now() / 1000)

    fun joinCall(call: CallInfo) {
        ringing = null
        Platform.openUrl(call.link)
    }

    fun notifyWantsPerson(s: SupportSession) {
        noteOpen { openSupport(); desk.open(s) }
        Platform.notify("Customer support · ${s.label}", "${s.name.ifBlank { "A customer" }} wants to talk to a person", soundOn)
    }

    // ---- companies and people ----

    fun loadLogo(mxc: String) {
        val c = client ?: return
        if (mxc in logos) return
        logos[mxc] = ByteArray(0)
        scope.launch { loadLogoBytes(c, mxc)?.let { logos[mxc] = it } }
    }

    /** The latest message of a channel, as one line of plain text. */
    fun loadPreview(c: MatrixClient, ch: Channel) {
        scope.launch {
            val last = runCatching { c.room.getLastTimelineEvent(ch.roomId).first() }.getOrNull() ?: return@launch
            val te = withTimeoutOrNull(5_000) { runCatching { loadPreviewFirstWithContent(last) }.getOrNull() } ?: return@launch
            (te.content?.getOrNull() as? RoomMessageEventContent)?.let { previews[ch.roomId] = plainText(it.body).take(120) }
        }
    }

    fun checkPostable(c: MatrixClient, room: RoomId) {
        scope.launch { postable[room] = c.user.canSendEvent<RoomMessageEventContent>(room).first() }
    }

    /** Makes sure a company's member list is loaded before it is read. */
    suspend fun checkCompany(c: MatrixClient, co: Company) { loadCompanyMembers(c, co) }

    /** The people an admin manages, when the profile says the user manages any. */
    fun refreshManage() {
        if (appProfile?.managed != true) { managed = emptyList(); managedCompanies = emptyList(); return }
        scope.launch {
            runCatching { portal(HttpMethod.Get, "/api/app/manage/people") }.onSuccess { j ->
                managed = j.rows("people").mapNotNull { p ->
                    ManagedPerson(p.int("id") ?: return@mapNotNull null, p.str("name").orEmpty(), p.str("role").orEmpty(),
                        p.bool("active", true), p.bool("connected"), p.str("email").orEmpty(),
                        p.rows("where").mapNotNull { w -> w.int("company")?.let { it to w.rows("channels").mapNotNull { ch -> ch.int("id") }.toSet() } }.toMap())
                }
                managedCompanies = j.rows("companies").mapNotNull { co ->
                    ManagedCompany(co.int("id") ?: return@mapNotNull null, co.str("name").orEmpty(),
                        co.rows("channels").mapNotNull { ch -> ch.int("id")?.let { it to ch.str("name").orEmpty() } })
                }
                manageErr = null
            }.onFailure { manageErr = it.message }
        }
    }

    /** Saves which channels of each managed company [m] is in; the answer shows in [manageMsg] or [manageErr]. */
    fun savePerson(m: ManagedPerson, where: Map<Int, Set<Int>>) {
        manageMsg = null; manageErr = null
        scope.launch {
            runCatching {
                portal(HttpMethod.Put, "/api/app/manage/people/${m.id}", buildJsonObject {
                    putJsonArray("where") {
                        where.forEach { (co, chs) -> addJsonObject { put("company", co); putJsonArray("channels") { chs.forEach { addJsonObject { put("id", it) } } } } }
                    }
                })
            }.onSuccess { manageMsg = "Saved ${m.name}'s channels."; refreshManage() }.onFailure { manageErr = it.message }
        }
    }

    fun dmName(id: UserId): String =
        people.firstOrNull { it.id == id }?.name ?: members.firstOrNull { it.id == id }?.name ?: id.localpart

    /** Starts a direct message with [p], in the company picked for it if any. */
    fun startDm(p: Person) {
        val c = client ?: return
        busy = true
        dmError = null
        val home = dmPickerCompany ?: p.spaceSlug?.let(::company) ?: p.home.takeIf { it.isNotEmpty() }?.let { company(RoomId(it)) }
        scope.launch { startDmRequest(c, p, home) }
    }

    /** A pick from the person menu: "message" opens the direct conversation, started if need be. */
    fun menuChoice(id: UserId, item: String) {
        if (item != "message") return
        privates?.channels?.firstOrNull { it.peer == id }?.roomId?.let(::openFromList) ?: startDm(Person(id, dmName(id)))
    }

    // ---- the open timeline ----

    fun loadOlder() { pageSize.value += PAGE }

    fun lostJump() { jumpTo = null; jumpPages = 0 }

    fun putPicture(id: String, bytes: ByteArray) { pictures[id] = bytes }

    /** Sends [text] to the open room; a failure shows in [sendError]. */
    fun sendText(text: String) {
        val c = client ?: return
        val room = openChannel ?: return
        scope.launch { SendTextLauncher(c, room, text, this@AppState).send() }
    }

    suspend fun nameOf(c: MatrixClient, room: RoomId, id: UserId): String =
        runCatching { c.user.getById(room, id).first()?.name }.getOrNull()?.takeIf { it.isNotBlank() } ?: id.localpart

    suspend fun nameOf(c: MatrixClient, room: String, id: UserId): String = nameOf(c, RoomId(room), id)

    /** A timeline event as a message; events that are no messages, and edits, give null. */
    suspend fun toMessage(c: MatrixClient, room: RoomId, te: TimelineEvent): Message? {
        val ev = te.event as? ClientEvent.RoomEvent.MessageEvent<*> ?: return null
        val result = te.content ?: return null
        val mine = ev.sender == c.userId
        val name = if (mine) userName.ifBlank { ev.sender.localpart } else nameOf(c, room, ev.sender)
        val content = result.getOrElse {
            return Message(ev.id.full, ev.sender, name, "This message could not be decrypted.", ev.originTimestamp, mine, false, true)
        } as? RoomMessageEventContent ?: return null
        (content.relatesTo as? RelatesTo.Replace)?.let { edits[it.eventId.full] = ev.sender; return null }
        val raw = (content as? RoomMessageEventContent.Unknown)?.raw
        return Message(
            ev.id.full, ev.sender, name, withoutChoiceList(content.body), ev.originTimestamp, mine, false, false,
            attachment = (content as? RoomMessageEventContent.FileBased)?.let(::attachmentOf),
            mentionsMe = content.mentions?.users?.contains(c.userId) == true,
            replyTo = content.relatesTo?.replyTo?.eventId?.full,
            choices = raw?.let(::choicesOf).orEmpty(),
            call = raw?.let(::callOf),
        )
    }

    /** The sends still in the outbox, newest first. */
    fun sending(c: MatrixClient, outbox: List<RoomOutboxMessage<*>>, real: List<Message>): List<Message> =
        outbox.sortedWith(CreatedAtDescendingComparator()).mapNotNull { o ->
            val content = o.content as? RoomMessageEventContent ?: return@mapNotNull null
            Message("tx-${o.transactionId}", c.userId, userName.ifBlank { c.userId.localpart }, content.body,
                o.createdAt.toEpochMilliseconds(), true, o.sentAt == null, false,
                attachment = (content as? RoomMessageEventContent.FileBased)?.let(::attachmentOf),
                failed = o.sendError != null)
        }.filter { p -> real.none { it.id == p.id } }

    private fun attachmentOf(f: RoomMessageEventContent.FileBased) = Attachment(
        f is RoomMessageEventContent.FileBased.Image, f.fileName ?: f.body, f.info?.mimeType.orEmpty(), f.info?.size,
        (f.info as? ImageInfo)?.width, (f.info as? ImageInfo)?.height, f.url, f.file)

    /** The bytes of an attachment, decrypted when the room is encrypted. */
    suspend fun mediaBytes(c: MatrixClient, a: Attachment): ByteArray {
        val media = a.file?.let { c.media.getEncryptedMedia(it) }
            ?: c.media.getMedia(a.url ?: throw PortalError("The file is missing."))
        return media.getOrThrow().toByteArray(maxSize = MAX_UPLOAD) ?: throw PortalError("The file is too large.")
    }

    // ---- search ----

    suspend fun indexEvent(c: MatrixClient, room: RoomId, te: TimelineEvent) {
        val content = te.content?.getOrNull() as? RoomMessageEventContent ?: return
        if (content.relatesTo is RelatesTo.Replace) return
        val ev = te.event
        index.put(SearchIndex.Entry(room.full, ev.id.full, ev.originTimestamp, ev.sender == c.userId,
            ev.sender.full, nameOf(c, room, ev.sender), content.body))
    }

    fun search(q: String) {
        query = q
        results = index.find(q)
    }

    fun saveIndex() = index.saveIfDirty()

    // ---- session upkeep ----

    /** One try at setting up cross-signing for this device. */
    suspend fun keyBackupOnce(c: MatrixClient): Backup = when (selfVerificationMethods(c)) {
        is SelfVerificationMethods.AlreadyCrossSigned -> Backup.Done
        is SelfVerificationMethods.NoCrossSigningEnabled -> when (c.key.bootstrapCrossSigning().result.getOrNull()) {
            null -> Backup.Later
            is UIA.Success -> Backup.Done
            else -> { backupStuck(c, "the server asks for a password to set it up"); Backup.Stuck }
        }
        else -> { backupStuck(c, "another device holds the keys"); Backup.Stuck }
    }

    /** Why this device's message keys cannot be backed up, for the settings page. */
    var backupProblem by mutableStateOf<String?>(null)

    fun backupStuck(c: MatrixClient, why: String) { backupProblem = why; println("[ls3] ${c.userId.full}: no key backup, $why") }

    /** Registers this device for push, keyed by its device id. */
    suspend fun registerPusher(c: MatrixClient) = registerPusherOnce(c, c.deviceId)

    private fun readPairs(name: String): List<Pair<String, String>> =
        Platform.readText(name)?.lines()?.mapNotNull { l -> l.split('\t', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }.orEmpty()

    private fun writePairs(name: String, pairs: List<Pair<String, String>>) =
        Platform.writeText(name, pairs.joinToString("\n") { (k, v) -> "$k\t$v" })

    private companion object {
        const val PAGE = 50
    }
}

/** The profile the portal answers a sign-in with. */
internal fun profileOf(j: JsonObject): AppProfile {
    fun names(k: String) = (j[k] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    return AppProfile(
        features = names("features").toSet(),
        sip = j.rows("sip").map { s ->
            SipAccount(s.str("label").orEmpty(), s.str("server").orEmpty(), s.int("port") ?: 5060,
                s.str("extension").orEmpty(), s.str("password").orEmpty())
        },
        fresh = j.bool("fresh", true),
        managed = j.bool("managed"),
        helpers = names("helpers").toSet(),
        calls = names("calls").toSet(),
        meets = names("meets").toSet(),
        network = (j["network"] as? JsonArray)?.let { j.rows("network").map { n -> NetTicket(n.str("host").orEmpty(), n.str("company").orEmpty(), n.str("ticket").orEmpty()) } },
        vpnDirect = names("vpnDirect"),
    )
}
