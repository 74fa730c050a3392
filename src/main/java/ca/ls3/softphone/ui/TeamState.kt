package ca.ls3.softphone.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ca.ls3.softphone.core.BackgroundFailure
import ca.ls3.softphone.core.CallersAnswer
import ca.ls3.softphone.core.ChatTransport
import ca.ls3.softphone.core.DashboardClient
import ca.ls3.softphone.core.IssuesAnswer
import ca.ls3.softphone.core.TeamBoard
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** How the board's last action went. */
enum class StatusKind { None, Info, Err }

/** The line whose board shows, and its board once read (null: none read, or the PBX has none). */
data class TeamCompany(val account: String, val board: TeamBoard?)

// A line's board is read again this long after the last try; each failure in a row doubles it.
private const val CHECK_EVERY_MS = 5_000L
private const val CHECK_MAX_MS = 600_000L

/**
 * The team board over [DashboardClient], one client per line. While someone watches, every line's
 * board is checked in turn; while the board is viewed, the shown line's board is polled. Nothing
 * is read while the window is hidden ([shown] false).
 */
class TeamState(
    internal val transport: ChatTransport,
    internal val now: () -> Long,
    internal val relayInvite: (String) -> Unit,
    internal val shown: () -> Boolean,
) {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + BackgroundFailure.handler("TeamState"))
    internal var checksJob: Job? = null
    internal var pollJob: Job? = null

    var busy by mutableStateOf(false); internal set
    var statusKind by mutableStateOf(StatusKind.None); internal set
    var statusText by mutableStateOf(""); internal set
    var actionError by mutableStateOf<String?>(null); internal set
    var connected by mutableStateOf(false); internal set
    var lastSyncAt by mutableStateOf(0L); internal set
    var checkedAt by mutableStateOf(0L); internal set

    /** The phone layout shows the board instead of the keypad. */
    var showTeam by mutableStateOf(false)

    var issues by mutableStateOf<IssuesAnswer?>(null); internal set
    var issueRange by mutableStateOf("today")
    var issueReason by mutableStateOf<String?>(null)
    var issuesOpen by mutableStateOf(false); internal set
    var callers by mutableStateOf<CallersAnswer?>(null); internal set
    var callerRange by mutableStateOf("week")
    var callerNumber by mutableStateOf<String?>(null)
    var callersOpen by mutableStateOf(false); internal set

    /** The calling line, when it is one of the watched lines. */
    var selected by mutableStateOf<String?>(null); internal set
    var company by mutableStateOf<TeamCompany?>(null); private set
    var boards by mutableStateOf<Map<String, TeamBoard?>>(emptyMap()); internal set
    /** Missed calls acknowledged here, as "label#uniqueid". */
    var handled by mutableStateOf<Set<String>>(emptySet()); internal set

    internal var signature = ""
    internal var accountMarks: Map<String, String> = emptyMap()
    internal var clients: Map<String, DashboardClient> = emptyMap()
    internal var goodAt: Map<String, Long> = emptyMap()
    internal var lags: Map<String, Long> = emptyMap()
    internal var failures: Map<String, Int> = emptyMap()
    internal val triedAt: MutableMap<String, Long> = ConcurrentHashMap()
    internal var watchers = 0
    internal var viewers = 0

    internal val client: DashboardClient
        get() = company?.account?.let { clients[it] } ?: error("No line with a team board")

    /** Shows the calling line's board, else the first line that has one. */
    fun refold() {
        val acc = selected ?: clients.keys.firstOrNull { boards[it] != null }
        company = acc?.let { TeamCompany(it, boards[it]) }
    }

    /** Reads the board of every line that is due. */
    internal suspend fun checkAll() {
        if (!shown()) return
        for ((acc, c) in clients) {
            val t = now()
            if (t - (triedAt[acc] ?: 0L) < (lags[acc] ?: CHECK_EVERY_MS)) continue
            triedAt[acc] = t
            withContext(Dispatchers.IO) { runCatching { c.board() } }
                .onSuccess { b ->
                    boards = boards + (acc to b)
                    goodAt = goodAt + (acc to now())
                    failures = failures - acc
                    lags = lags - acc
                }.onFailure {
                    val n = (failures[acc] ?: 0) + 1
                    failures = failures + (acc to n)
                    lags = lags + (acc to (CHECK_EVERY_MS shl n.coerceAtMost(7)).coerceAtMost(CHECK_MAX_MS))
                }
        }
        refold()
    }

    /** Starts checking every line's board, until [unwatch]. */
    fun watch() {
        if (watchers++ == 0) restartChecks()
    }

    fun unwatch() {
        watchers = (watchers - 1).coerceAtLeast(0)
        if (watchers == 0) checksJob?.cancel()
    }

    /** Starts polling the shown board, until [stop]. */
    fun view() {
        if (viewers++ == 0) restartPoll()
    }

    fun stop() {
        viewers = (viewers - 1).coerceAtLeast(0)
        if (viewers == 0) pollJob?.cancel()
    }

    fun openIssues() {
        issuesOpen = true
        scope.launch { loadIssues() }
    }

    fun closeIssues() {
        issuesOpen = false
    }

    fun openCallers() {
        callersOpen = true
        scope.launch { loadCallers() }
    }

    fun closeCallers() {
        callersOpen = false
    }
}
