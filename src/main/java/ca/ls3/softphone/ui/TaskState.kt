package ca.ls3.softphone.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ca.ls3.softphone.core.BackgroundFailure
import ca.ls3.softphone.core.ChatHttpError
import ca.ls3.softphone.core.ChatTransport
import ca.ls3.softphone.core.CompanyLists
import ca.ls3.softphone.core.ListRef
import ca.ls3.softphone.core.ListsAnswer
import ca.ls3.softphone.core.NamedList
import ca.ls3.softphone.core.StoredAccount
import ca.ls3.softphone.core.TaskBoard
import ca.ls3.softphone.core.TaskClient
import ca.ls3.softphone.core.TaskList
import ca.ls3.softphone.core.TaskPerson
import ca.ls3.softphone.core.TaskRow
import ca.ls3.softphone.core.serverToday
import ca.ls3.softphone.core.localDateOf
import ca.ls3.softphone.core.nextDay
import ca.ls3.softphone.core.todayRows
import ca.ls3.softphone.core.canPinMore
import ca.ls3.softphone.core.givenToMe
import ca.ls3.softphone.core.serverReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.newFixedThreadPoolContext
import kotlinx.coroutines.CancellationException

// Tasks across all stored accounts: each account is read in parallel, a
// failure shows as a warning beside what did load, and row actions are
// applied optimistically to the board and reverted when the server refuses.
class TaskState(
    private val transport: ChatTransport,
    private val now: () -> Long,
) {
    internal var board by mutableStateOf(TaskBoard())
    var lists by mutableStateOf<List<CompanyLists>>(emptyList())
        private set

    // The open list's identity, not its rows (the rows belong to the board).
    var selected by mutableStateOf<ListRef>(ListRef.Mine)
        internal set

    // People you can give a task to, per account.
    var people by mutableStateOf<Map<String, List<TaskPerson>>>(emptyMap())
        private set
    // The objective label the preferred account's server names.
    var objectiveLabel by mutableStateOf<String?>(null)
        private set

    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)   // nothing loaded at all
        private set
    var actionError by mutableStateOf<String?>(null)
        internal set
    var warnings by mutableStateOf<String?>(null)  // partial load, loaded rows kept
        private set
    var loadedAt by mutableStateOf(0L)   // epoch ms of the last successful read
        private set
    // Is the add composer open.
    var adding by mutableStateOf(false)
        internal set

    // True once accounts have been turned into clients.
    var ready by mutableStateOf(false)
        private set
    // No writes while there are no clients or the last read reached no server.
    val writesBlocked: Boolean get() = !ready || error != null
    private var apis by mutableStateOf<Map<String, Int>>(emptyMap())
    // The server's day per account, and the device day on which it was read.
    private var serverDays by mutableStateOf<Map<String, String>>(emptyMap())
    private var serverDaysReadOn by mutableStateOf<Map<String, String>>(emptyMap())

    // The device day a new-day re-read was last armed for, so it fires once per day.
    private var newDayReadFor: String? = null

    internal var clients = mapOf<String, TaskClient>()
    private var servers = mapOf<String, String>()   // label → lower-case server host
    internal var preferred: String? = null   // whose extension we call as
    private var signature: String? = null   // the exact set of accounts already applied

    // The latest pending call per row key; a new call waits for the earlier one.
    internal val inflight = mutableMapOf<String, Job>()
    @OptIn(DelicateCoroutinesApi::class)
    internal val io = newFixedThreadPoolContext(8, "tasks")
    internal val calls = CoroutineScope(SupervisorJob() + io + BackgroundFailure.handler("TaskState"))
    // All state writes run one at a time on this scope.
    private val stateScope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1) + BackgroundFailure.handler("TaskState"))
    private var actionErrorMark = 0

    val tasks: List<TaskRow> get() = board.tasks
    // The open list's rows.
    val listTasks: List<TaskRow> get() = board.listTasks
    fun isBusy(row: TaskRow): Boolean = row.key in board.busy

    // Does the server speak lists (api 2 or later) for this account?
    fun supportsLists(account: String): Boolean = (apis[account] ?: 0) >= 2
    // May the caller act on this row? Only where the server supports lists.
    fun canAct(row: TaskRow): Boolean = supportsLists(row.account)

    // The server's day for this account, with the device day as fallback.
    fun todayFor(account: String): String =
        serverToday(serverDays[account], serverDaysReadOn[account], deviceToday())

    // Re-read once per device day when any stored server day was read on another day.
    fun refreshOnNewDay(): Job = onState {
        val day = deviceToday()
        // With no stored server days, all() is true on the empty map and nothing is re-read.
        if (newDayReadFor != day && !serverDaysReadOn.values.all { it == day }) {
            newDayReadFor = day
            refresh()
        }
    }

    // Before a dated act: re-read when the account's server day was read on an earlier device day.
    private suspend fun freshDay(account: String) {
        // No re-read when the account has no server day; todayFor then already uses the device
        // day.
        if (serverDays[account] != null && serverDaysReadOn[account] != deviceToday())
            // Waits for the whole read, so the date used next is this device day's server day.
            refresh().join()
    }

    private fun deviceToday(): String = localDateOf(Platform.startOfDay(now()))

    // The day after the account's day; falls back to the device day when that fails.
    fun tomorrow(account: String): String =
        runCatching { nextDay(todayFor(account)) }.getOrElse { nextDay(deviceToday()) }

    // Tasks pinned for each account's own day.
    val today: List<TaskRow> get() = todayRows(tasks) { todayFor(it.account) }

    fun canPin(): Boolean = canPinMore(tasks) { todayFor(it.account) }

    // What a surface shows, by ref. An open list's rows only when the board has it open.
    fun rowsFor(ref: ListRef): List<TaskRow> = when (ref) {
        ListRef.Today -> today
        ListRef.Mine -> tasks
        ListRef.Given -> givenToMe(tasks)
        is ListRef.List -> if (ref == board.open) listTasks else emptyList()
    }

    // The selected surface's rows.
    val shownTasks: List<TaskRow> get() = rowsFor(selected)

    private fun onState(block: suspend CoroutineScope.() -> Unit): Job =
        stateScope.launch(block = block)

    // Rebuild the clients when the account set (including credentials) actually changes.
    fun useAccounts(accounts: List<StoredAccount>, callingAs: String): Job = onState {
        // Falls back to the first account when callingAs matches none.
        preferred = accounts.firstOrNull { it.label == callingAs }?.label
            ?: accounts.firstOrNull()?.label
        if (accounts.isEmpty()) {
            clients = emptyMap(); servers = emptyMap(); signature = null; ready = false; clear()
            error = null; warnings = null; loading = false
            return@onState
        }
        // credentials too: a password-only change must still rebuild the clients
        val sig = accounts.joinToString("\u00A6") { "${it.label}|${it.server}|${it.extension}|${it.password}" }
        // Same accounts and credentials with live clients: keep the board and everything already
        // read.
        if (sig == signature && clients.isNotEmpty()) return@onState
        signature = sig
        ready = true
        servers = accounts.associate { it.label to it.server.lowercase() }
        clients = accounts.associate { it.label to TaskClient(transport, "https://${it.server}", "${it.extension}:${it.password}") }
        clear()
        error = null; warnings = null
    }

    // Wipe everything read so far; an open list whose account is gone falls back to Mine.
    private fun clear() {
        val sel = selected
        if (sel is ListRef.List && !clients.containsKey(sel.account)) selected = ListRef.Mine
        // A new generation makes any read still in flight discard its result instead of landing
        // old accounts' rows.
        board = TaskBoard(open = selected as? ListRef.List, generation = board.generation + 1)
        // Running calls carry on, but later calls for those rows no longer wait for them.
        inflight.clear()
        lists = emptyList(); people = emptyMap(); apis = emptyMap(); serverDays = emptyMap(); serverDaysReadOn = emptyMap(); objectiveLabel = null; actionError = null
    }

    // Pick which list the surface shows; opening another list reads it.
    fun select(ref: ListRef): Job = onState {
        selected = ref
        if (ref is ListRef.List && ref != board.open) {
            // Own tasks are kept, but the new generation stops an older read from landing the
            // previous list's rows as this list's.
            board = TaskBoard(tasks = board.tasks, open = ref, generation = board.generation + 1)
            refresh()
        }
    }

    // One account's answers: its own tasks, its lists, and the open list if it is this account's.
    internal class Read(
        val label: String,
        val own: Result<TaskList>,
        val named: Result<ListsAnswer>?,
        val shown: Result<TaskList>?,
    )

    // Read every account in parallel, then install the whole result at once.
    fun refresh(): Job = onState {
        val readers = clients
        if (readers.isEmpty()) return@onState
        val hosts = servers
        // accounts known not to support lists
        val basic = readers.keys.filter { it in apis && !supportsLists(it) }.toSet()
        board = board.reading()
        /**
         * The generation is taken after reading() so only a later clear, select or write can make
         * this result stale.
         */
        val asked = board.generation
        val sel = board.open   // the open list at call time
        loading = true
        /**
         * Each account is read on the io pool. While awaitAll is suspended, other state jobs can
         * run and change the board, which is why the result is checked against the generation
         * below.
         */
        val answers = readers.map { (label, reader) ->
            async {
                withContext(io) {
                    val own = runCatching { reader.mine() }
                    val named = if (label in basic) null else runCatching { reader.lists() }
                    val shown = if (sel != null && sel.account == label && label !in basic) runCatching { reader.list(sel.id) } else null
                    Read(label, own, named, shown)
                }
            }
        }.awaitAll()
        val freshOwn = mutableListOf<TaskRow>()
        val freshShown = mutableListOf<TaskRow>()
        val nextLists = mutableListOf<Pair<String, CompanyLists>>()
        var nextObjective: String? = null
        val failed = mutableListOf<String>()
        val nextApis = mutableMapOf<String, Int>()
        val nextServerDays = mutableMapOf<String, String>()
        for (result in answers) {
            // A label with no known host gets an empty host in its rows and list key.
            val host = hosts[result.label] ?: ""
            val own = result.own.getOrNull()
            val named = result.named?.getOrNull()
            if (own != null) {
                for (t in own.tasks) freshOwn += TaskRow(result.label, host, t)
                if (result.label == preferred) nextObjective = own.objectiveLabel
            } else {
                failed += "${result.label}: ${explain(result.own.exceptionOrNull())}"
            }
            // a 404 on the lists read means the server has no lists, not an error
            result.named?.onFailure {
                if (!(it is ChatHttpError && it.status == 404)) failed += "${result.label}: ${explain(it)}"
            }
            // An account with no answer at all keeps its previous api and server day (see the
            // merges below), rather than dropping to 0.
            if (own != null || named != null) {
                val api = own?.api ?: named?.api ?: 0
                nextApis[result.label] = api
                (own?.today ?: named?.today)?.let { nextServerDays[result.label] = it }
            }
            if (named != null && nextApis.getOrElse(result.label) { 0 } >= 2) {
                // a blank company name falls back to the account label
                val nm = named.company?.name?.takeIf { it.isNotBlank() } ?: result.label
                val co = named.company?.id?.toString() ?: result.label
                // Keyed by host and company, so two accounts on the same company show its lists
                // once; the first account read wins.
                nextLists += "$host|$co" to CompanyLists(result.label, nm, named.lists, named.mine, named.given)
            }
            result.shown?.let { sr ->
                sr.onSuccess { list -> list.tasks?.forEach { freshShown += TaskRow(result.label, host, it) } }
                sr.onFailure { failed += "${result.label}: ${explain(it)}" }
            }
            }
        val nextBoard = board.landed(asked, freshOwn, freshShown) ?: return@onState   // a newer read or write won: discard
        board = nextBoard
        /**
         * Answered accounts replace their api; unanswered ones keep the old value; removed
         * accounts are dropped.
         */
        apis = apis.filterKeys { it in readers } + nextApis
        /**
         * A server day read this time replaces the old one; otherwise the old day is kept for
         * accounts still present.
         */
        serverDays = serverDays.filter { (k, _) -> k in readers && k !in nextApis } + nextServerDays
        // the device day on which the server days were read
        val readOn = deviceToday()
        /**
         * Kept days keep the device day they were first read on, so freshDay still sees them as
         * stale; new days are stamped with today.
         */
        serverDaysReadOn = serverDaysReadOn.filter { (k, _) -> k in serverDays && k !in nextServerDays } +
            nextServerDays.mapValues { readOn }
        lists = nextLists.distinctBy { it.first }.map { it.second }
        objectiveLabel = nextObjective
        loadedAt = now()
        /**
         * A full error only when every account's own tasks failed; failed list reads alone only
         * give a warning.
         */
        if (freshOwn.isEmpty() && failed.isNotEmpty() && answers.all { it.own.isFailure }) {
            // nothing to show at all — the error explains
            error = failed.distinct().joinToString(" · ")
            warnings = null
            loading = false
            return@onState
        }
        error = null
        warnings = if (failed.isEmpty()) null else failed.distinct().joinToString(" · ")
        loading = false
    }

    fun clearActionError(): Job = onState { actionError = null }

    // How long an action error stays on screen unless a newer one replaces it.
    private companion object { const val ACTION_ERROR_MS = 8000L }

    internal fun failed(why: String) {
        actionError = why
        // Only the latest error's timer clears it. With errors at 0 s and 5 s, the first timer
        // finds a newer mark at 8 s and leaves the text; the second clears it at 13 s.
        val mark = ++actionErrorMark
        onState {
            delay(ACTION_ERROR_MS)
            if (actionErrorMark == mark) actionError = null
        }
    }

    fun add(title: String, notes: String?, dueOn: String?, list: ListRef.List? = null, onDone: () -> Unit = {}): Job = onState {
        // A list add goes to that list's account, otherwise to the preferred account; with
        // neither, nothing happens.
        val account = list?.account ?: preferred ?: return@onState
        val writer = clients[account] ?: return@onState
        val text = title.trim()
        if (text.isEmpty()) return@onState
        actionError = null
        try {
            withContext(io) { writer.add(text, notes, dueOn, list?.id) }
            onDone()
            // Re-read after success so the board shows the server's copy of the new task.
            refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            failed(explain(e))
        }
    }

    fun createList(account: String, name: String, onDone: (ListRef.List?) -> Unit = {}): Job = onState {
        val writer = clients[account] ?: return@onState
        // Lists can only be created where the server supports them.
        if (name.isBlank() || !supportsLists(account)) return@onState
        actionError = null
        try {
            val made: NamedList? = withContext(io) { writer.createList(name) }
            onDone(made?.let { ListRef.List(account, it.id) })
            refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A 422 without the server's own reason reads as a duplicate name.
            failed(serverReason(e)
                ?: if (e is ChatHttpError && e.status == 422) "There is already a list called that" else explain(e))
        }
    }

    fun loadPeople(account: String): Job = onState {
        val reader = clients[account] ?: return@onState
        if (!supportsLists(account)) return@onState
        try {
            val found = withContext(io) { reader.people() }
            people = people + (account to found)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            failed(explain(e))
        }
    }

    // Only a non-empty, changed title is sent.
    fun rename(row: TaskRow, title: String, onDone: () -> Unit = {}) {
        val text = title.trim()
        // A blank or unchanged title sends nothing.
        if (text.isEmpty() || text == row.task.title) return
        edit(row, text, row.task.notes, row.task.dueOn, row.task.listId, onDone)
    }

    fun edit(row: TaskRow, title: String, notes: String?, dueOn: String?, listId: Int?, onDone: () -> Unit = {}): Job = onState {
        if (title.isBlank() || !canAct(row)) return@onState
        change(row, { it.copy(task = it.task.copy(title = title, notes = notes, dueOn = dueOn, listId = listId)) }, onDone = onDone) {
            it.edit(row.task.id, title, notes, dueOn, listId)
        }
    }

    fun complete(row: TaskRow): Job = onState {
        change(row, { null }) { it.done(row.task.id) }
    }

    // Puts the row back on the board and marks it not done on the server.
    fun undoDone(row: TaskRow): Job = onState {
        val writer = clients[row.account] ?: return@onState
        actionError = null
        // The row is put back at once; the empty 'before' list is what a refusal restores to.
        board = board.begin(row.key) { it }.put(row)
        send(row, writer, emptyList(), null, {}) { it.done(row.task.id, false) }
    }

    // Pins the row to its account's day, after the next free pin order.
    fun pin(row: TaskRow): Job = onState {
        freshDay(row.account)
        val date = todayFor(row.account)
        // Checked after the possible re-read, so the date and pin limit use the account's current
        // day; a row already pinned today is left as is.
        if (!canAct(row) || !canPin() || row.task.pinnedOn == date) return@onState
        // One past the highest order on today's rows: orders 1 and 3 give 4, no pinned rows give
        // 1.
        val order = (today.mapNotNull { it.task.pinOrder }.maxOrNull() ?: 0) + 1
        change(row, { it.copy(task = it.task.copy(pinnedOn = date, pinOrder = order)) }, "Today is full \u2014 take one off first") {
            it.pin(row.task.id, true)
        }
    }

    fun unpin(row: TaskRow): Job = onState {
        if (!canAct(row)) return@onState
        change(row, { it.copy(task = it.task.copy(pinnedOn = null, pinOrder = null)) }) { it.pin(row.task.id, false) }
    }

    // Without a day, snoozes until the account's tomorrow.
    fun snooze(row: TaskRow, until: String? = null): Job = onState {
        if (!canAct(row)) return@onState
        // A given day needs no re-read; only the default tomorrow depends on the account's day.
        if (until == null) freshDay(row.account)
        val day = until ?: tomorrow(row.account)
        change(row, { null }) { it.snooze(row.task.id, day) }
    }

    fun give(row: TaskRow, to: TaskPerson): Job = onState {
        if (!canAct(row)) return@onState
        change(row, {
            it.copy(task = it.task.copy(pinnedOn = null, pinOrder = null, person = TaskPerson(to.id, to.name), mine = false, given = true))
        }) { it.give(row.task.id, to.id) }
    }

    fun delete(row: TaskRow): Job = onState {
        if (!canAct(row)) return@onState
        change(row, { null }) { it.delete(row.task.id) }
    }

    // Apply the change to the board at once, then send it; a busy row is left alone.
    internal fun change(
        row: TaskRow,
        update: (TaskRow) -> TaskRow?,
        refusedText: String? = null,
        onDone: () -> Unit = {},
        call: (TaskClient) -> Unit,
    ) {
        val writer = clients[row.account] ?: return
        // A second action on a row still marked busy is dropped rather than queued.
        if (isBusy(row)) return
        actionError = null
        // Taken before begin() changes the board, so a refusal restores exactly these rows.
        val before = board.copiesOf(row.key)
        board = board.begin(row.key, update)
        send(row, writer, before, refusedText, onDone, call)
    }

    // Sends after any earlier call for the same row; a failure restores the rows from before.
    private fun send(
        row: TaskRow,
        writer: TaskClient,
        before: List<TaskRow>,
        refusedText: String?,
        onDone: () -> Unit,
        call: (TaskClient) -> Unit,
    ) {
        val key = row.key
        val earlier = inflight[key]
        // The job refers to itself so the cleanup in sendRow can tell whether it is still the
        // latest call for this row.
        val self = kotlin.jvm.internal.Ref.ObjectRef<Job?>()
        self.element = onState { sendRow(earlier, key, row, writer, before, refusedText, self, onDone, call) }
        // Recorded after launch, but the new job cannot start before this line: send runs inside a
        // state job and the state dispatcher runs one job at a time.
        inflight[key] = self.element!!
    }

    // The server's own reason when it gave one, otherwise a plain description.
    internal fun explain(e: Throwable?): String = serverReason(e) ?: when {
        // Status 0 here means no HTTP answer arrived.
        e is ChatHttpError && e.status == 0 -> "Could not reach the server"
        e is ChatHttpError && e.status == 401 -> "This extension is not linked to a person on the PBX"
        e is ChatHttpError && e.status == 403 -> "You can't change this task"
        e is ChatHttpError -> "Server said ${e.status}"
        e == null -> "Unknown error"
        else -> e.message ?: e.toString()
    }

    fun close() {
        // Both scopes are cancelled before the pool is closed, so no new work is handed to a
        // closed pool.
        stateScope.coroutineContext[Job]?.cancel()
        calls.coroutineContext[Job]?.cancel()
        io.close()
    }

}
