package ca.ls3.softphone.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ca.ls3.softphone.core.AvailableUpdate
import ca.ls3.softphone.core.CallLogEntry
import ca.ls3.softphone.core.ConfigStore
import ca.ls3.softphone.core.SoftphoneEngine
import ca.ls3.softphone.core.StoredAccount
import ca.ls3.softphone.core.UpdateCheck
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** App-wide state: accounts and call state. */
class AppState(private val configStore: ConfigStore, private val work: CoroutineScope) {
    private var engine: SoftphoneEngine? = null

    /** Set by the host: opens a ringtone file picker and reports the chosen `(name, path)` via the
     * callback. */
    var ringtonePicker: ((filter: String, onPicked: (name: String, path: String) -> Unit) -> Unit)? = null

    /** Set by the host: plays a ringtone file for preview; null = no preview. */
    var ringtonePreview: ((path: String) -> Unit)? = null

    /** Set by the host: quits the whole app. */
    var onQuit: (() -> Unit)? = null

    /** The output devices last reported by [listAudioRoutes]. */
    var audioRoutes by mutableStateOf<List<AudioRoute>>(emptyList())

    /** Set by the host: the system's audio output devices + `chooseAudioRoute(id)` to pick one. */
    var listAudioRoutes: (() -> List<AudioRoute>)? = null
    var chooseAudioRoute: ((String) -> Unit)? = null

    /** A route chosen before a call is up — re-applied until it sticks. Null = nothing pending. */
    var pendingRoute by mutableStateOf<String?>(null); private set
    private var pendingRouteTries = 0

    /** Set by the host: downloads and installs the update at this URL. Null also disables
     * [checkForUpdate]. */
    var installUpdate: ((downloadUrl: String) -> Unit)? = null

    /** Set by the host: where the managed install lives. */
    var updateDir: String? = null
    var callConnecting by mutableStateOf(false)
    var dialNumber by mutableStateOf("")
    var onPhoneTab by mutableStateOf(false)
    var callingAs by mutableStateOf("")
    val activeAccounts: List<StoredAccount> get() = accounts.filter { it.enabled }
    val callLog = mutableStateListOf<CallLogEntry>()
    /** Epoch ms when the user last viewed Recents. */
    var recentsSeenAt by mutableStateOf(0L); private set

    /** Send a DTMF digit on the active call, if there is one. */
    fun sendDtmf(digit: String) {
        val id = activeCallId ?: return
        dtmfSent += digit
        engine?.sendDtmf(id, digit)
    }

    fun markRecentsSeen() {
        recentsSeenAt = Platform.nowMillis()
        // Saved as a string so the seen time persists across restarts.
        configStore.setSetting("recentsSeen", recentsSeenAt.toString())
    }

    val colors: SoftphoneColors get() = if (darkTheme) darkColors else lightColors

    /** Refresh the output-device list; while a route is pending and the call is up, re-apply it. */
    fun refreshAudioRoutes() {
        audioRoutes = listAudioRoutes?.invoke().orEmpty()
        val pending = pendingRoute
        // Re-applying only once the call is up, because a route chosen earlier may not have taken
        // effect.
        if (pending != null && activeCallId != null && !callConnecting && callStartedAt > 0) applyPendingRoute()
    }

    /** Pick an output and show it selected right away. Unless a call is already up, keep it pending
     * so it is re-applied once the call comes up. */
    fun useAudioRoute(id: String) {
        chooseAudioRoute?.invoke(id)
        // The call counts as up only when it has an id, is no longer connecting and has a start
        // time. Otherwise the choice stays pending so refreshAudioRoutes can re-apply it.
        pendingRoute = if (activeCallId != null && !callConnecting && callStartedAt != 0L) null else id
        // A new choice starts its own five tries.
        pendingRouteTries = 0
        audioRoutes = listAudioRoutes?.invoke().orEmpty()
    }

    /** Re-apply the pending audio route until it shows as active, giving up after 5 tries. */
    private fun applyPendingRoute() {
        val pending = pendingRoute ?: return
        // Each call to applyPendingRoute counts one try, so the route is chosen at most five
        // times. On the sixth call the pending route is dropped even if it never showed as active.
        if (pendingRouteTries >= 5) { pendingRoute = null; pendingRouteTries = 0; return }
        pendingRouteTries++
        chooseAudioRoute?.invoke(pending)
        audioRoutes = listAudioRoutes?.invoke().orEmpty()
        // The route is done only when the host reports that same id as active.
        if (audioRoutes.any { it.id == pending && it.active }) { pendingRoute = null; pendingRouteTries = 0 }
    }

    // —— auto-update ——
    /** The pending update, to surface the banner. Null = up to date or no check result. */
    var update by mutableStateOf<AvailableUpdate?>(null); private set
    /** Install progress; null when idle. */
    var updateProgress by mutableStateOf<Float?>(null); private set
    /** Set when the update install fails. */
    var updateError by mutableStateOf<String?>(null); private set
    /** Banner is collapsed but the update stays pending. */
    var updateCollapsed by mutableStateOf(false)
    /** A check is in flight. */
    var updateChecking by mutableStateOf(false); private set
    /** When the last update check finished. */
    var updateCheckedAt by mutableStateOf(0L); private set

    /** Look for an update in the background; a newly found version expands the banner again. */
    fun checkForUpdate() {
        // Skipped while a check is in flight, so only one check runs at a time.
        if (installUpdate == null || updateChecking) return
        updateChecking = true
        work.launch {
            val found = runCatching { UpdateCheck.check() }.getOrNull()
            // The banner expands again only for a version other than the one already held. A
            // failed or empty check never expands it.
            if (found != null && found.version != update?.version) updateCollapsed = false
            // runCatching turns a failed check into null, so a failure also clears any update
            // already held.
            update = found
            updateCheckedAt = Platform.nowMillis()
            updateChecking = false
        }
    }

    fun dismissUpdate() {
        // Keeps update set, so the update stays pending and only the banner collapses.
        updateCollapsed = true
        updateError = null
    }

}
