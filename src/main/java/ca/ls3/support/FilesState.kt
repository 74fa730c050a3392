package ca.ls3.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import io.ktor.http.HttpMethod
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The observable state of the Files screen: the open view, the folder being
 * browsed, the pending steps (add, share, new folder, rename, remove),
 * drag-to-move and the file reference cards.
 */
class FilesState(internal val app: AppState) {
    var companies by mutableStateOf<List<FileCompany>?>(null)
        private set
    // Starts on the recent files.
    var view by mutableStateOf<FilesView>(FilesView.Quick("recent"))
    /** Folder path crumb: ref and name per level, root-most first. */
    var path by mutableStateOf(listOf<Pair<String, String>>()); internal set
    /** Sub-folders shown under the path. */
    var folders by mutableStateOf(listOf<FileEntry>()); internal set
    /** Files shown; null while a load is still in flight. */
    var items by mutableStateOf<List<FileEntry>?>(null); internal set
    /** Whether the signed-in person may add here. */
    var canAdd by mutableStateOf(false); internal set
    var error by mutableStateOf<String?>(null)
    /** Why the company list itself could not be loaded. Kept apart from
     * [error], which is about what the person just tried to do. */
    var companiesError by mutableStateOf<String?>(null)
        private set
    /** One-off confirmations ("Moved x to y") that are not errors, so they
     * must not be painted red. */
    var notice by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
    var pending by mutableStateOf<List<PickedFile>?>(null); private var pendingTo: FilesView.In? = null
    // Drag to move: the entry being carried and where the pointer is.
    // Whichever drop target's measured rectangle contains that point takes it.
    var dropHover by mutableStateOf(false)
    var dragging by mutableStateOf<FileEntry?>(null); private set
    var dragAt by mutableStateOf(Offset.Zero)
    val dropSpots = mutableStateMapOf<String, Rect>()
    var newFolder by mutableStateOf(false)
    var editing by mutableStateOf<FileEntry?>(null)
    var renaming by mutableStateOf<FileEntry?>(null)
    /** The file awaiting a remove confirmation. */
    var removing by mutableStateOf<FileEntry?>(null)
    /** Whether the message composer is showing the file picker. */
    var picking by mutableStateOf(false)
    /** Whether the phone's place step is open; Back closes it. */
    var phonePlace by mutableStateOf(false)
    /** Company id to the channels and people it offers when sharing. */
    val choices = mutableStateMapOf<Int, FileChoices>()
    /** Looked-up file per ref; null when the lookup found none or was
     * refused. */
    val cards = mutableStateMapOf<String, FileEntry?>()
    private val cardLoading = mutableSetOf<String>()
    /** Incremented on every load so a superseded response can be told
     * apart from the one on screen. */
    internal var shown = 0
    /** The company a new folder or an upload lands in when My files is open;
     * null falls back to the top company. */
    var myCompany by mutableStateOf<Int?>(null)
    var selected by mutableStateOf<String?>(null)

    fun company(id: Int): FileCompany? = companies?.firstOrNull { it.id == id }
    /** The companies where the person may add, in workspace order. */
    fun myTargets(): List<FileCompany> = (companies ?: emptyList()).filter { it.canAdd }
    /** The company My files acts on: the remembered one if it is still in the
     * list, else the top-level one, else the first. */
    fun myTarget(): FileCompany? {
        val targets = myTargets()
        // Falls back from the remembered company to a top-level one, then to whichever comes
        // first.
        return targets.firstOrNull { it.id == myCompany } ?: targets.firstOrNull { it.parent == null } ?: targets.firstOrNull()
    }
    /** Whether the My files view is current. */
    val inMine get() = view == FilesView.Quick("mine")

    /** The company a new folder or an upload should land in right now, or
     * null: in a workspace the one on screen if it allows adding, in My files
     * the one remembered there. */
    fun addTarget(): FileCompany? = if (inMine) myTarget() else (view as? FilesView.In)?.let { company(it.company)?.takeIf(FileCompany::canAdd) }

    fun refresh() = app.scope.launch {
        val listed = runCatching { app.portal(HttpMethod.Get, "/api/app/files/companies") }
        listed.onSuccess { r ->
            companiesError = null
            // Entries without an integer id are dropped; a missing role counts as "member".
            companies = r.list("companies").mapNotNull {
                FileCompany(
                    id = it.int("id") ?: return@mapNotNull null,
                    name = it.str("name").orEmpty(),
                    parent = it.int("parent"),
                    role = it.str("role") ?: "member",
                    canAdd = it.bool("canAdd"),
                    used = it.long("used"),
                    limit = it.long("limit"),
                )
            }
            // A workspace that has gone from the list loses the view.
            (view as? FilesView.In)?.let { v ->
                if (company(v.company) == null) view = FilesView.Quick("recent")
            }
        }
        // load() below runs whether or not the company list came back.
        listed.exceptionOrNull()?.let { companiesError = it.message ?: "Couldn't reach Northwind Desk. Try again." }
        load()
    }

    /** Open a view, clearing any notice, and load it. */
    fun open(v: FilesView) {
        view = v; notice = null; load()
    }

    /**
     * Go back one step. An open step (pending add, new folder, share,
     * rename, remove) closes first; otherwise a view inside a folder returns
     * to its parent, then the phone's place step closes. Returns whether
     * anything was consumed.
     */
    fun stepBack(): Boolean {
        val v = view
        when {
            // Any open step is closed together with its error, all in one Back.
            pending != null || newFolder || editing != null || renaming != null || removing != null -> {
                pending = null; newFolder = false; editing = null; renaming = null; removing = null; error = null; return true
            }
            v is FilesView.In && v.folder.isNotEmpty() -> {
                // The crumb's second-to-last ref is the parent. With path [(a, A), (b, B)] this
                // opens "a". One level deep it opens "" (the top).
                val parent = path.dropLast(1).lastOrNull()?.first ?: ""
                open(v.copy(folder = parent)); return true
            }
            phonePlace -> { phonePlace = false; return true }
            else -> return false
        }
    }

    fun load() {
        val v = view
        // The generation and the view are captured before launching, so a load started for one
        // view is tied to it even if the view changes while it runs.
        val mine = ++shown
        // Null marks a load in flight until loadItems fills the list.
        items = null
        error = null
        app.scope.launch {
            load(v, mine)
        }
    }

    fun loadChoices(company: Int) {
        app.scope.launch {
            runCatching { app.portal(HttpMethod.Get, "/api/app/files/choices?company=$company") }.onSuccess { r ->
                choices[company] = FileChoices(
                    channels = r.list("channels").mapNotNull { ch ->
                        Pair(ch.int("id") ?: return@mapNotNull null, ch.str("name").orEmpty())
                    },
                    people = r.list("people").filter { !it.bool("me") }.mapNotNull {
                        GroupPerson(id = it.int("id") ?: return@mapNotNull null, name = it.str("name").orEmpty(), mxid = it.str("mxid").orEmpty(), role = it.str("role") ?: "member")
                    },
                )
            }.onFailure { error = it.message }
        }
    }

    /** Pick one file and offer it to the place open here. */
    fun pickUpload() {
        // On a platform with no picker this does nothing.
        val pick = Platform.pickFile ?: return
        pick { f -> if (f != null) offer(listOf(f)) }
    }

    /**
     * Offer picked or dropped files to the place open here. Anything over
     * the per-file cap is left out of the pick itself, with a reason named.
     * Refused out loud while an earlier add is still running.
     */
    fun offer(all: List<PickedFile>) {
        // Checked first, so nothing is staged while an add is still running.
        if (busy) {
            error = "Wait for the files being added now, then add these."
            return
        }
        val co = addTarget()
        // In My files the files go to the top of the chosen company.
        val v = if (inMine) co?.let { FilesView.In(it.id) } else view as? FilesView.In
        if (v == null || co == null) {
            error = if (inMine) "None of your companies lets you add files." else "Open a company or one of its folders first, then add the files there."
            return
        }
        val big = all.filter { it.size > Platform.maxUpload }
        // Removes by equality, so every copy of an oversized file goes.
        val files = all - big.toSet()
        error = when {
            big.isEmpty() -> null
            else -> big.joinToString(", ") { it.name } +
                (if (big.size == 1) " is" else " are") + " larger than ${Platform.maxUpload / (1024 * 1024)} MB, so " +
                (if (big.size == 1) "it was" else "they were") + " left out."
        }
        if (files.isEmpty()) return
        // Remembered so upload lands in the place offered to, even if the view changes before the
        // share step is finished.
        pendingTo = v
        // In My files the files go up private straight away; elsewhere the
        // person first chooses who sees them.
        if (inMine) upload(files, "private", null, emptyList())
        else { loadChoices(co.id); pending = files }
    }

    // ---- drag to move ----

    /** Start carrying an entry from the given pointer position. */
    fun startDrag(e: FileEntry, at: Offset) { dragging = e; dragAt = at }

    /** Drop the carried entry without moving it. */
    fun cancelDrag() { dragging = null }

    /** The destination under the pointer, as a folder ref ("" for the top).
     * Everything but the entry itself and where the view already is. */
    fun dropTarget(): String? {
        val e = dragging ?: return null
        // The carried entry's own spot is skipped, so a folder cannot be dropped onto itself.
        // Where spots overlap, the first entry in the map wins.
        val hit = dropSpots.entries.firstOrNull { (ref, r) -> ref != e.ref && r.contains(dragAt) }?.key ?: return null
        val here = (view as? FilesView.In)?.folder ?: ""
        // Dropping onto the folder already open gives null, so no move is sent.
        return hit.takeIf { it != here }
    }

    fun endDrag() {
        val d = dragging ?: return
        // Read before dragging is cleared, because dropTarget needs the carried entry.
        val target = dropTarget()
        dragging = null
        if (target != null) move(d, target)
    }

    /** Move an entry into a folder ("" for the top) and note where it
     * landed. */
    fun move(e: FileEntry, folder: String) {
        val where = when {
            folder.isNotEmpty() -> folders.firstOrNull { it.ref == folder }?.name
                ?: path.firstOrNull { it.first == folder }?.second ?: "the folder"
            else -> company(e.company)?.name ?: "the top"
        }
        change({ notice = "Moved ${e.name} to $where." }) {
            app.portal(HttpMethod.Put, itemPath(e), buildJsonObject { put("folder", folder) })
        }
    }

    /** The share settings as query parameters. */
    internal fun shareQuery(vis: String, channel: Int?, people: List<GroupPerson>): String {
        // Starts with "&" so it appends to a path that already has a query. Sharing with people 3
        // and 7 gives "&visibility=people&people=3,7".
        var q = "&visibility=${vis}"
        if (vis == "channel" && channel != null) q += "&channel=$channel"
        if (vis == "people") q += "&people=${people.joinToString(",") { it.id.toString() }}"
        return q
    }

    /** Upload the staged files under the chosen visibility into the place
     * they were offered to. */
    fun upload(files: List<PickedFile>, vis: String, channel: Int?, people: List<GroupPerson>) {
        // Falls back to the open view when nothing was offered first.
        val v = pendingTo ?: (view as? FilesView.In) ?: return
        busy = true
        error = null
        app.scope.launch {
            upload(files, v, vis, channel, people)
        }
    }

    private fun shareBody(vis: String, channel: Int?, people: List<GroupPerson>) = buildJsonObject {
        put("visibility", vis)
        // A channel is sent only for channel visibility, and only when one is chosen.
        if (vis == "channel" && channel != null) put("channel", channel)
        if (vis == "people") putJsonArray("people") { people.forEach { add(JsonPrimitive(it.id)) } }
    }

    /** Run a change against the portal while busy, with [done] as its
     * follow-up. */
    private fun change(done: () -> Unit, call: suspend () -> Unit) {
        busy = true; error = null
        app.scope.launch { change(call, done) }
    }

    fun makeFolder(name: String, vis: String, channel: Int?, people: List<GroupPerson>) {
        val v = view as? FilesView.In ?: return
        change({ newFolder = false }) {
            // The share keys and the folder keys are merged into one object; on a clashing key the
            // later map wins.
            val body = JsonObject(shareBody(vis, channel, people) + buildJsonObject {
                put("company", v.company)
                put("name", name.trim())
                // The open folder, "" at the top.
                put("parent", v.folder)
            })
            app.portal(HttpMethod.Post, "/api/app/files/folders", body)
        }
    }

    private fun itemPath(e: FileEntry) =
        if (e.folder) "/api/app/files/folders/${e.ref}" else "/api/app/files/f/${e.ref}"

    /** Change who can see an item. */
    fun share(e: FileEntry, vis: String, channel: Int?, people: List<GroupPerson>) {
        // Dropping the card makes the next loadCard fetch the changed entry.
        change({ editing = null; cards.remove(e.ref) }) {
            app.portal(HttpMethod.Put, itemPath(e), shareBody(vis, channel, people))
        }
    }

    fun rename(e: FileEntry, name: String) {
        change({ renaming = null; cards.remove(e.ref) }) {
            app.portal(HttpMethod.Put, itemPath(e), buildJsonObject { put("name", name.trim()) })
        }
    }

    /** Remove a file or folder, then refetch the company list. */
    fun remove(e: FileEntry) {
        // refresh() reloads the companies, including used and limit, and then the view.
        change({ removing = null; cards.remove(e.ref); refresh() }) {
            app.portal(HttpMethod.Delete, itemPath(e))
        }
    }

    /** Open one file in the shared viewer; a refused fetch shows nothing. */
    fun preview(e: FileEntry) {
        val subtitle = listOf(e.companyName, e.by).filter { it.isNotBlank() }.joinToString(" · ")
        val fetch: suspend () -> ByteArray? = {
            runCatching {
                app.portalBytes(HttpMethod.Get, "/api/app/files/f/${e.ref}/content")
            }.getOrElse { if (it !is AppState.PortalError) throw it else null }
        }
        app.preview = FilePreview(e.name, e.mime, e.size, subtitle, fetch)
    }

    /** Fetch one file and hand it to the platform's save. */
    fun openFile(e: FileEntry) {
        val save = Platform.saveFile ?: run {
            notice = "Opening files is not available on this device yet."
            return
        }
        notice = "Opening ${e.name}…"
        app.scope.launch {
            // The notice ends as the save's own result, a save failure or the portal's error. A
            // 404 gets its own wording.
            notice = try {
                val bytes = app.portalBytes(HttpMethod.Get, "/api/app/files/f/${e.ref}/content")
                runCatching { save(e.name, e.mime, bytes) }.getOrElse { "Could not save ${e.name}: ${it.message}" }
            } catch (x: AppState.PortalError) {
                if (x.status == 404) "${e.name} is no longer there, or you cannot see it." else x.message
            }
            // Hands the final notice on once the fetch and save have finished.
            app.fileNotice = notice
        }
    }

    // ---- file reference cards ----

    /**
     * Look up what a file reference names, once per ref. Only a 404 or 403
     * becomes [cards][ref] = null; any other failure leaves the ref
     * un-cached so a later call retries it, and drops it from [cardLoading]
     * either way.
     */
    fun loadCard(ref: String) {
        // containsKey rather than a get, so a ref cached as null counts as looked up. add returns
        // false while a fetch for the ref is already running, so repeat calls during that fetch
        // start no second request.
        if (cards.containsKey(ref) || !cardLoading.add(ref)) return
        app.scope.launch {
            try {
                try {
                    val e = app.portal(HttpMethod.Get, "/api/app/files/f/$ref")
                    cards[ref] = e.let { entryOf(it, false) }
                } catch (e: AppState.PortalError) {
                    // Any other status leaves the ref out of cards, so a later call fetches it
                    // again.
                    if (e.status == 404 || e.status == 403) cards[ref] = null
                }
            } finally {
                cardLoading.remove(ref)
            }
        }
    }

    /** Close the picker and send a link to the file as a chat message. */
    fun sendLink(e: FileEntry) {
        picking = false
        app.sendText("Shared a file: ${e.name}\n${fileLink(e.ref)}")
    }
}
