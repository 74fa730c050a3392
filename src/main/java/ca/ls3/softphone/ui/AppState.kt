package ca.ls3.softphone.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ca.ls3.softphone.core.AudioDevice
import ca.ls3.softphone.core.AvailableUpdate
import ca.ls3.softphone.core.BackgroundFailure
import ca.ls3.softphone.core.CallLogEntry
import ca.ls3.softphone.core.CallLogStore
import ca.ls3.softphone.core.ChatSessionStore
import ca.ls3.softphone.core.ChatTransport
import ca.ls3.softphone.core.ConfigStore
import ca.ls3.softphone.core.Contact
import ca.ls3.softphone.core.ContactStore
import ca.ls3.softphone.core.DashboardClient
import ca.ls3.softphone.core.DndClient
import ca.ls3.softphone.core.EngineListener
import ca.ls3.softphone.core.IncomingCall
import ca.ls3.softphone.core.NetPortalStore
import ca.ls3.softphone.core.NetPortalTransport
import ca.ls3.softphone.core.OutcomeAsks
import ca.ls3.softphone.core.SoftphoneEngine
import ca.ls3.softphone.core.StoredAccount
import ca.ls3.softphone.core.UpdateCheck
import ca.ls3.softphone.core.dndKey
import ca.ls3.softphone.core.nameFor
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// How far back the "Answered by" reconcile looks for candidate calls.
internal const val RECONCILE_WINDOW_MS = 24 * 60 * 60 * 1000L

/**
 * The Text-size steps offered in Settings; the first and last bound the font scale.
 */
val TEXT_SCALE_STEPS = listOf(0.85f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f)
/**
 * Bounds come from the list ends, so the steps must stay in ascending order.
 */
val TEXT_SCALE_MIN = TEXT_SCALE_STEPS.first()
val TEXT_SCALE_MAX = TEXT_SCALE_STEPS.last()

const val PORTAL_LINES_KEY = "portal.lines"

private const val PENDING_ROUTE_TRIES = 5

/**
 * Holds the app's screen state. Fields built with mutableStateOf, mutableStateListOf or
 * mutableStateMapOf are Compose snapshot state, so writing them redraws the screens that read
 * them. Plain vars such as engine, deviceName and the platform callbacks do not trigger a redraw
 * when replaced.
 */
class AppState(
    /** The persisted account store: survives closing the app. */
    private val configStore: ConfigStore = ConfigStore(),
    /** The call log, persisted across launches. */
    internal val callLogStore: CallLogStore = CallLogStore(),
    /** The saved contacts book. */
    private val contactStore: ContactStore = ContactStore(),
    // Control channel to the app's own server: chat, and the Do Not Disturb
    // switch that applies to every device of the same number.
    private val chatTransport: ChatTransport? = null,
    // Chat history persistence.
    chatStore: ChatSessionStore? = null,
    // Net Portal transport; injectable so a fake can stand in.
    netTransport: NetPortalTransport? = null,
    // Device-local store for Net Portal data.
    netStore: NetPortalStore? = null,
) {
    /** How Do Not Disturb applies to an account. */
    enum class DndScope { Off, ThisDevice, AllDevices }

    data class OtherCall(val id: Int, val label: String, val company: String, val startedAt: Long, val muted: Boolean, val customerUrl: String?)

    /**
     * SupervisorJob keeps one failed child from cancelling the other background work; uncaught
     * failures go to the shared handler.
     */
    private val work = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + BackgroundFailure.handler("AppState"),
    )

    // Light / Dark / System theme: the live system setting plus the saved choice.
    var systemDark by mutableStateOf(false)

    /**
     * Any value other than "dark" or "light", including none, gives null.
     */
    private var themeChoice by mutableStateOf<Boolean?>(
        when (configStore.setting("theme")) {
            "dark" -> true
            "light" -> false
            else -> null
        },
    )

    val darkTheme: Boolean get() = themeChoice ?: systemDark

    /** Sets the theme and persists it; picking the system's own theme goes back to following the system. */
    fun setDarkTheme(v: Boolean) {
        // Choosing the theme the system already shows stores null, so the app follows later system
        // changes; with systemDark true, setDarkTheme(true) saves nothing and leaves themeChoice
        // null.
        themeChoice = if (v == systemDark) null else v
        configStore.setSetting("theme", themeChoice?.let { if (it) "dark" else "light" })
    }

    /** The stored theme choice (null = system). */
    val themeSetting: Boolean? get() = themeChoice

    /** true/false = dark/light; null = follow the system. */
    fun chooseTheme(dark: Boolean?) {
        themeChoice = dark
        configStore.setSetting("theme", when (dark) { true -> "dark"; false -> "light"; null -> null })
    }

    // Setting keys for the portal's line keys and line labels. Declared before [accounts], whose
    // starting value reads them.
    private val PORTAL_LINES = PORTAL_LINES_KEY // "server|extension" of portal-provided lines
    private val PORTAL_LABELS = "portal.labels" // labels of the portal-provided lines

    // Labels with Do Not Disturb on this device only; persisted in the config store.
    var dndAccounts by mutableStateOf<Set<String>>(emptySet())
        private set
    val dndEverywhere: SnapshotStateMap<String, Boolean> = mutableStateMapOf() // label → DND on every device

    /** DND is on if set for this device or for all devices. */
    fun isDnd(label: String): Boolean = label in dndAccounts || dndEverywhere[label] == true

    /** The label whose Do Not Disturb choice is being asked, or null. */
    var dndAsk by mutableStateOf<String?>(null)

    /** Turning DND off happens at once; turning it on asks for the scope first. */
    fun toggleDoNotDisturb(label: String) {
        if (!isDnd(label)) { dndAsk = label; return }
        setDoNotDisturb(label, DndScope.Off)
    }

    /** Apply a `DndPrompt` choice: [scope] is off, this device, or every device. */
    fun setDoNotDisturb(label: String, scope: DndScope) {
        val local = scope == DndScope.ThisDevice
        // Read before any state changes; it decides whether the server must be told and is what a
        // failed server call restores.
        val wasEverywhere = dndEverywhere[label] == true
        dndAsk = null
        // The two scopes are exclusive here: AllDevices and Off both drop the this-device entry.
        dndAccounts = if (local) dndAccounts + label else dndAccounts - label
        configStore.setSetting(dndKey(label), if (local) "1" else null)
        // With no engine yet, only the stored setting and state change.
        engine?.setDoNotDisturb(label, local)

        // The server-side setting is changed when going everywhere, or when an
        // everywhere DND was on; a failure restores the old state and sets a message.
        val everywhere = scope == DndScope.AllDevices
        // Off or ThisDevice with no every-device DND on needs no server call; ThisDevice while
        // every-device DND was on tells the server to turn it off.
        if (!everywhere && !wasEverywhere) return
        // An unknown label or no transport returns with the local change already applied and
        // dndEverywhere untouched.
        val account = accounts.firstOrNull { it.label == label } ?: return
        val transport = chatTransport ?: return
        // Set before the call so the UI shows the choice at once; the server's answer then
        // overwrites it.
        dndEverywhere[label] = everywhere
        work.launch {
            runCatching { dndClient(transport, account).setAll(everywhere) }
                .onSuccess { dndEverywhere[label] = it; dndProblem = null }
                .onFailure { e ->
                    dndEverywhere[label] = wasEverywhere
                    val verb = if (everywhere) "turned on" else "turned off"
                    // A failure with no message is reported as "no connection".
                    dndProblem = "Do Not Disturb on all devices could not be $verb — ${e.message ?: "no connection"}. Try again."
                }
        }
    }

    /** Clears only this device's DND; never touches the server. */
    fun clearLocalDnd(label: String) {
        dndAccounts = dndAccounts - label
        configStore.setSetting(dndKey(label), null)
        engine?.setDoNotDisturb(label, false)
    }

    /** Message for a failed server-side DND change; cleared on the next success. */
    var dndProblem by mutableStateOf<String?>(null)

    /**
     * The base URL is always https on the account's server, with "extension:password" as the
     * credential.
     */
    fun dndClient(transport: ChatTransport, account: StoredAccount): DndClient =
        DndClient(transport, "https://${account.server}", "${account.extension}:${account.password}")

    /** Reloads the every-device DND state of the enabled accounts from the
     *  server, so a change made elsewhere or before a relaunch shows up. */
    fun refreshDndEverywhere() {
        val transport = chatTransport ?: return
        // Captured before launching, so accounts changed meanwhile do not alter this pass.
        val enabledAccounts = accounts.filter { it.enabled }
        work.launch {
            // A failing account is skipped and the loop goes on.
            refreshDndEverywhere(this@AppState, enabledAccounts, transport)
        }
    }

    /**
     * The configured accounts: the accounts drawer lists them for switching. Lines provisioned by
     * the portal are not kept as stored accounts.
     */
    var accounts by mutableStateOf(
        configStore.accounts().let { all ->
            val portal = portalKeys()
            // Stored accounts are rewritten only when something was filtered out.
            all.filterNot { lineKey(it) in portal }
                .also { kept ->
                    if (kept.size != all.size) configStore.save(kept)
                }
        },
    )
        private set

    init {
        // The old global do-not-disturb setting is carried over to every account.
        if (configStore.setting("dnd") == "1") {
            // The global flag is copied to each account, then cleared so this runs once.
            accounts.forEach { configStore.setSetting(dndKey(it.label), "1") }
            configStore.setSetting("dnd", null)
        }
        dndAccounts = accounts.map { it.label }
            .filter { configStore.setting(dndKey(it)) == "1" }
            .toSet()
    }

    /** Per-account SIP registration: label to registered? */
    val registration: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    /** Per-account detail for [registration] on the Accounts screen. */
    val registrationStatus: SnapshotStateMap<String, String> = mutableStateMapOf()

    /** Set when the saved accounts could not be read at startup. */
    val storageError: String? = configStore.lastError

    // The last colloquial explanation of an engine or accounts failure, shown by the shell.
    var engineError by mutableStateOf<String?>(null)

    // Background ring permission state; [backgroundNextStep] explains what to do next.
    var backgroundGranted by mutableStateOf(true)
    var backgroundNextStep by mutableStateOf<String?>(null)
    /**
     * Read once when AppState is built; later changes go through markPermissionsAsked.
     */
    var permissionsAsked by mutableStateOf(configStore.getFlag("permissionsAsked"))
        private set
    fun markPermissionsAsked() {
        configStore.setFlag("permissionsAsked", true)
        permissionsAsked = true
    }

    /** The running SIP engine, or null before it starts. */
    private var engine: SoftphoneEngine? = null

    /** The call currently ringing, or null. */
    var incoming by mutableStateOf<IncomingCall?>(null)
        private set

    // --- active call ---
    /** The engine's call id for the active call: for the in-call quick ops. */
    var activeCallId by mutableStateOf<Int?>(null)
        private set
    /** Identity of the remote party on the active call. */
    var activeCallLabel by mutableStateOf("")
    var activeCallCompany by mutableStateOf("")
    /** The customer URL the active caller resolved to. */
    var activeCallCustomerUrl by mutableStateOf<String?>(null)
    /** The active call's connect time, for the live length timer. */
    var callStartedAt by mutableStateOf(0L)
    /** Whether the remote side is ringing. */
    var callRinging by mutableStateOf(false)
    var callMuted by mutableStateOf(false)
        private set
    var callOnHold by mutableStateOf(false)
        private set
    /** The other call on the line, or null. */
    var otherCall by mutableStateOf<OtherCall?>(null)
        private set
    /**
     * True only with a call on screen, no second leg, and nothing still connecting.
     */
    val canAddCall: Boolean
        get() = activeCallId != null && otherCall == null && !callConnecting
    /** Whether the calls are currently merged. */
    var callsMerged by mutableStateOf(false)
        private set
    /** DTMF tones sent this call, for user feedback. */
    var dtmfSent by mutableStateOf("")

    // --- in-call bar tab order (persisted) ---
    /**
     * Stored as a comma list with empty items dropped: "a,,b" gives [a, b]; unset gives an empty
     * list.
     */
    var barOrder by mutableStateOf(
        configStore.setting("barTabs")?.split(',')?.filter { it.isNotBlank() }
            ?: emptyList(),
    )
        private set

    /** Stores the tab order; an empty order clears the stored setting. */
    fun saveBarOrder(names: List<String>) {
        barOrder = names
        val joined = names.joinToString(",")
        // For example, ["a","b"] is stored as "a,b".
        configStore.setSetting("barTabs", joined.ifEmpty { null })
    }

    /** Opens a URL in a browser; supplied by the host. */
    var openUrl: ((String) -> Unit)? = null

    /** Opens a customer URL (http or https only) through [openUrl]. */
    fun openCustomer(url: String) {
        // The prefix check is case-sensitive, so other schemes or upper-case prefixes are silently
        // ignored.
        if (url.startsWith("https://") || url.startsWith("http://")) openUrl?.invoke(url)
    }

    /**
     * The device name. Must be set before a fresh profile reaches applyPortal, which reads it on
     * every fresh sync.
     */
    var deviceName: String = "Communications Bridge"

    /** Scans a QR code and hands its text to the given callback; supplied by the host. */
    var scanQr: (((String?) -> Unit) -> Unit)? = null

    /** Whether this device supports auto-start, and the label shown for it. */
    var autoStartSupported by mutableStateOf(false)
    var autoStartLabel by mutableStateOf("Start automatically")

    /** Applies the auto-start choice on the device; supplied by the host. */
    var applyAutoStart: ((Boolean) -> Boolean)? = null

    /**
     * The user's auto-start choice, set and persisted by [useAutoStart]. Autostart is on unless
     * explicitly saved as "false".
     */
    var autoStart by mutableStateOf(configStore.setting("autoStart") != "false")
        private set

    /** Records the chosen auto-start state, persists it and applies it on the device. */
    fun useAutoStart(on: Boolean) {
        autoStart = on
        configStore.setSetting("autoStart", if (on) "true" else "false")
        applyAutoStart?.invoke(on)
    }

    fun toggleMute() {
        val id = activeCallId ?: return
        callMuted = !callMuted
        engine?.setMuted(id, callMuted)
        // In a merged call the other leg follows the mute state.
        if (callsMerged) {
            otherCall?.let {
                engine?.setMuted(it.id, callMuted)
                otherCall = it.copy(muted = callMuted)
            }
        }
    }

    fun toggleHold() {
        val id = activeCallId ?: return
        callOnHold = !callOnHold
        engine?.setHold(id, callOnHold)
    }

    // -------------------------------------------------------------------------------------

    /** The on-screen call as a waiting call. */
    private fun onScreenAsOther(id: Int) = OtherCall(
        id = id,
        label = activeCallLabel,
        company = activeCallCompany,
        startedAt = callStartedAt,
        muted = callMuted,
        customerUrl = activeCallCustomerUrl,
    )

    private fun putOnScreen(call: OtherCall) {
        activeCallId = call.id
        activeCallLabel = call.label
        activeCallCompany = call.company
        activeCallCustomerUrl = call.customerUrl
        callStartedAt = call.startedAt
        callMuted = call.muted
        callConnecting = false
        callRinging = false
        dtmfSent = ""
    }

    /** Puts the active call on hold and clears the screen for a new dial. */
    fun addCall() {
        val id = activeCallId ?: return
        if (!canAddCall) return
        // Only sends a hold request when the call is not already held, so an existing hold is not
        // sent twice.
        if (!callOnHold) engine?.setHold(id, true)
        // Must run before the fields below are reset, because the snapshot reads the on-screen
        // values.
        otherCall = onScreenAsOther(id)
        // The held call's company becomes the calling identity only when it matches an active
        // account label; otherwise callingAs is left as it was.
        if (activeAccounts.any { it.label == activeCallCompany }) {
            callingAs = activeCallCompany
        }
        activeCallId = null
        activeCallLabel = ""
        activeCallCustomerUrl = null
        callStartedAt = 0L
        callMuted = false
        callOnHold = false
        callConnecting = false
        callRinging = false
        dtmfSent = ""
    }

    fun backToHeldCall() {
        val waiting = otherCall ?: return
        // Refused while another call is on screen, which putOnScreen would otherwise overwrite.
        if (activeCallId != null) return
        otherCall = null
        putOnScreen(waiting)
        // putOnScreen leaves callOnHold untouched, so it is cleared here for the resumed call.
        callOnHold = false
        engine?.setHold(waiting.id, false)
    }

    fun swapCalls() {
        val id = activeCallId ?: return
        val waiting = otherCall ?: return
        // Not allowed once merged or while a call is still connecting.
        if (callsMerged || callConnecting) return
        if (!callOnHold) engine?.setHold(id, true)
        // Snapshot the on-screen call before putOnScreen replaces it.
        otherCall = onScreenAsOther(id)
        putOnScreen(waiting)
        callOnHold = false
        engine?.setHold(waiting.id, false)
    }

    fun mergeCalls() {
        val id = activeCallId ?: return
        val waiting = otherCall ?: return
        if (callsMerged || callConnecting) return
        engine?.mergeCalls(id, waiting.id)
        if (callOnHold) engine?.setHold(id, false)
        engine?.setHold(waiting.id, false)
        callOnHold = false
        // Aligns the waiting leg's mute with the active one, so toggleMute can then apply one
        // state to both legs.
        if (waiting.muted != callMuted) engine?.setMuted(waiting.id, callMuted)
        otherCall = waiting.copy(muted = callMuted)
        callsMerged = true
    }

    /** Hang up one leg — the active call or the held one. */
    fun hangupOne(callId: Int) {
        // Ids that match neither leg are ignored.
        if ((callId == activeCallId) || (callId == otherCall?.id)) engine?.hangup(callId)
    }

    /**
     * Set by the host: opens a ringtone file picker starting at the current tone, and reports the
     * chosen `(path, name)`, or nulls, via the callback.
     */
    var ringtonePicker: ((current: String?, onPicked: (path: String?, name: String?) -> Unit) -> Unit)? = null

    /** Set by the host: plays a ringtone file for preview; null = no preview. */
    var ringtonePreview: ((path: String) -> Unit)? = null

    /** Set by the host: quits the whole app. */
    var onQuit: (() -> Unit)? = null

    /** Set by the main screen: a Back steps back in the open chat, calendar or files section; false when it had nothing to close. */
    var stepBack: () -> Boolean = { false }

    /** The output devices last reported by [listAudioRoutes]. */
    var audioRoutes by mutableStateOf<List<AudioRoute>>(emptyList())

    /** Set by the host: the system's audio output devices + `chooseAudioRoute(id)` to pick one. */
    var listAudioRoutes: (() -> List<AudioRoute>)? = null
    var chooseAudioRoute: ((String) -> Unit)? = null

    /** A route chosen before a call is up — re-applied until it sticks. Null = nothing pending. */
    var pendingRoute by mutableStateOf<String?>(null); private set
    /**
     * A plain private Int rather than snapshot state, so counting retries never causes a redraw
     * and nothing outside this class can change the count.
     */
    private var pendingRouteTries = 0

    /** Set by the host: runs the downloaded installer at this path. Null also disables
     * [checkForUpdate]. */
    var installUpdate: ((path: String) -> Unit)? = null

    /** Set by the host: where downloads land. */
    var updateDir: String? = null
    /** True from the moment we start dialing until the call is established. */
    var callConnecting by mutableStateOf(false)
    /** What has been typed on the dial pad. */
    var dialNumber by mutableStateOf("")
    /** Whether the bottom tab bar is showing the phone tab. */
    var onPhoneTab by mutableStateOf(true)
    /**
     * Empty when no account is enabled.
     */
    var callingAs by mutableStateOf(accounts.firstOrNull { it.enabled }?.label.orEmpty())
    val activeAccounts: List<StoredAccount> get() = accounts.filter { it.enabled }
    /** The call log entries, newest first. */
    val callLog: SnapshotStateList<CallLogEntry> =
        mutableStateListOf<CallLogEntry>().apply { addAll(callLogStore.all()) }
    /**
     * Epoch ms when the user last viewed Recents. When unset or not a number, the current time is
     * stored and used.
     */
    var recentsSeenAt: Long by mutableStateOf(
        configStore.setting("recentsSeen")?.toLongOrNull()
            ?: Platform.nowMillis().also { configStore.setSetting("recentsSeen", it.toString()) },
    )
        private set

    /** Calls whose outcome the user is asked about. */
    internal val outcomeAsks = OutcomeAsks()

    /** Held one reconciliation burst at a time so two bursts never interleave. */
    internal val reconcileTurn = Mutex()
    /** Held only while a burst waits its turn, kept apart from [reconcileTurn]
     *  so it waits without entering the turn queue. */
    internal val reconcileWaiting = Mutex()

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
        if (pendingRouteTries >= PENDING_ROUTE_TRIES) { pendingRoute = null; pendingRouteTries = 0; return }
        pendingRouteTries++
        chooseAudioRoute?.invoke(pending)
        audioRoutes = listAudioRoutes?.invoke().orEmpty()
        // The route is done only when the host reports that same id as active.
        if (audioRoutes.any { it.id == pending && it.active }) { pendingRoute = null; pendingRouteTries = 0 }
    }

    // —— auto-update ——
    /** The pending update, to surface the banner. Null = up to date or no check result. */
    var update by mutableStateOf<AvailableUpdate?>(null); internal set
    /** Install progress; null when idle. */
    var updateProgress by mutableStateOf<Float?>(null); internal set
    /** Set when the update install fails. */
    var updateError by mutableStateOf<String?>(null); internal set
    /** Banner is collapsed but the update stays pending. */
    var updateCollapsed by mutableStateOf(true)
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

    fun toggleUpdateDetail() {
        updateCollapsed = !updateCollapsed
    }

    /** Starts downloading and installing the available update, unless one is already running. */
    fun startUpdate() {
        val held = update ?: return
        val dir = updateDir ?: return
        val install = installUpdate ?: return
        // A non-null progress marks an update already in progress, so a second call returns here
        // without starting another download.
        if (updateProgress != null) return
        updateError = null
        updateProgress = 0f
        work.launch {
            // On failure the message is kept and the progress is cleared, which lets a later call
            // start again.
            startUpdate(this@AppState, held, dir, install)
        }
    }

    /** The address book. [contactsError] carries a load failure. */
    var contacts by mutableStateOf(contactStore.all())
        private set

    val contactsError: String? = contactStore.lastError

    /** Saves [contact], taking the place of [replacing] when one is given. */
    fun saveContact(contact: Contact, replacing: Contact? = null) {
        // Equal contacts are removed before the new one is appended. With no replacement given,
        // the filter removes nothing.
        val list = contacts.filterNot { it == replacing } + contact
        contactStore.save(list)
        // The list is read back from the store, so the state shows what the store returns rather
        // than the list built above.
        contacts = contactStore.all()
    }

    fun removeContact(contact: Contact) {
        val list = contacts.filterNot { it == contact }
        contactStore.save(list)
        contacts = contactStore.all()
    }

    fun contactName(number: String): String? = nameFor(contacts, number)

    /** Chat state, or null where chat is unavailable. */
    val chat: ChatState? = chatTransport?.let { transport ->
        chatStore?.let { ChatState(transport, it, { Platform.nowMillis() }) }
    }

    /** The chat link's port. */
    private val chatPort: Int = 8099

    /** Tasks: the grouped run/alert state. */
    val tasks: TaskState? = chatTransport?.let { TaskState(it, { Platform.nowMillis() }) }

    /**
     * The last lambda reads shown each time it runs, not at construction, so it sees later
     * changes.
     */
    val team: TeamState? = chatTransport?.let { transport ->
        TeamState(transport, { Platform.nowMillis() }, ::relayTeamInvite) { shown }
    }

    /** Hands a join code the team board passed on to the company chat, which shows how it went. */
    private fun relayTeamInvite(code: String) {
        chat?.join(code)
        chat?.closeConversation()
        requestTeamChat()
    }

    /** Whether the lines screen shows every phone extension. */
    var boardAllPhones by mutableStateOf(configStore.setting("boardPhones") == "all")
        private set

    /** Shows every phone on the board; only the non-default choice is stored. */
    fun showAllPhones(all: Boolean) {
        boardAllPhones = all
        // Storing null for the default keeps the setting unset unless all phones are shown.
        configStore.setSetting("boardPhones", if (all) "all" else null)
    }

    // Network grants, synced from the portal profile.
    val network: NetworkState = NetworkState(netTransport, netStore, work)

    fun reconcileCallLog(opened: Boolean = false) {
        val transport = chatTransport ?: return
        work.launch {
            // Failures are swallowed here, so a failed reconciliation leaves nothing for the UI to
            // report.
            runCatching { reconcileCallLog(this@AppState, opened, transport) }
        }
    }

    // Navigation asked for before the screen could act on it.
    /** Extension and conversation of a chat waiting to be opened. */
    var pendingChat by mutableStateOf<Pair<String, String>?>(null)
        private set

    fun openChatFor(extension: String, conversation: String) {
        // If either part is blank, the call is ignored and any earlier pending chat stays.
        if (extension.isNotBlank() && conversation.isNotBlank()) {
            pendingChat = extension to conversation
        }
    }

    var pendingNetwork by mutableStateOf(false)
        private set

    fun requestNetworkTab() {
        pendingNetwork = true
    }

    fun clearPendingNetwork() {
        pendingNetwork = false
    }

    var pendingChats by mutableStateOf(false)
        private set

    /**
     * While the support chat is hosted too, whether the Chats tab shows the PBX team chat; unchosen
     * (null), it does while the support chat is signed out.
     */
    var teamChat by mutableStateOf<Boolean?>(null)

    fun requestChatsTab() {
        pendingChats = true
    }

    /** Opens the Chats tab on the PBX team chat. */
    fun requestTeamChat() {
        teamChat = true
        requestChatsTab()
    }

    fun clearPendingChats() {
        pendingChats = false
    }

    var pendingCalendar by mutableStateOf(false)
        private set

    fun requestCalendarTab() {
        pendingCalendar = true
    }

    fun clearPendingCalendar() {
        pendingCalendar = false
    }

    /** The compact dial pad on the Phone screen. */
    var pendingKeypad by mutableStateOf(false)
        private set

    fun showOnKeypad(number: String) {
        // The number is set before the flag, so the keypad already holds it when it opens.
        dialNumber = number
        pendingKeypad = true
    }

    fun clearPendingKeypad() {
        pendingKeypad = false
    }

    fun clearPendingChat() {
        pendingChat = null
    }

    fun accountForExtension(extension: String): StoredAccount? =
        accounts.firstOrNull { it.extension == extension }

    fun syncChat() {
        chat?.syncAccounts(accounts, chatPort)
    }

    fun syncTasks() {
        tasks?.useAccounts(activeAccounts, callingAs)
    }

    var contactsOpen by mutableStateOf(false)

    // The main screen's own: the open Settings page (null: the list), dropped when Settings is left.
    val settingsPage: MutableState<SetPage?> = mutableStateOf(null)

    /** Whether the window is shown: open and not minimised. */
    var shown by mutableStateOf(true)

    /** Calls [number], as [company] when that is an enabled account. */
    fun callFromChat(number: String, company: String) {
        // An unknown or disabled company leaves the earlier choice in place. The call then uses
        // that choice or the first active account.
        if (accounts.any { it.label == company && it.enabled }) {
            callingAs = company
        }
        callNumber(number)
    }

    fun callNumber(number: String) {
        val target = number.trim()
        if (target.isEmpty()) return
        if (refuseWhileRinging()) return
        // The account chosen to call as, else the first active one.
        val account = activeAccounts.firstOrNull { it.label == callingAs }
            ?: activeAccounts.firstOrNull()
            ?: return
        lastCallProblem = null
        engine?.placeCall(account.label, target)
        activeCallLabel = contactName(target) ?: target
        activeCallCompany = account.label
        activeCallCustomerUrl = null
    }

    /** The last call's problem as text. */
    var lastCallProblem by mutableStateOf<String?>(null)

    /** The audio devices the system reports, once probed. */
    var audioDevices by mutableStateOf<List<AudioDevice>>(emptyList())
        private set

    /**
     * The screen's text size. The saved value is snapped to a supported scale; unparseable or
     * missing gives 1.
     */
    var textScale by mutableStateOf(
        nearestTextScale(configStore.setting("textScale")?.toFloatOrNull() ?: 1f),
    )
        private set

    /** Moves the text scale [direction] steps along the fixed steps; the default is stored as no setting. */
    fun stepTextScale(direction: Int) {
        // The current scale is snapped to the nearest step first, so a value between steps still
        // moves. For example, stepping -1 at index 0 stays at 0.
        val here = TEXT_SCALE_STEPS.indexOf(nearestTextScale(textScale))
        val next = (here + direction).coerceIn(0, TEXT_SCALE_STEPS.lastIndex)
        val value = TEXT_SCALE_STEPS[next]
        textScale = value
        configStore.setSetting("textScale", if (value == 1f) null else value.toString())
    }

    private fun nearestTextScale(value: Float): Float =
        TEXT_SCALE_STEPS.minByOrNull { abs(it - value) } ?: 1f

    // Selected mic/speaker; null means the system default device.
    var micDevice by mutableStateOf(configStore.setting("micDevice")); private set
    var speakerDevice by mutableStateOf(configStore.setting("speakerDevice")); private set
    fun reconnectNow() { engine?.reconnect("opened by the user") }
    fun refreshAudioDevices() {
        val e = engine ?: return
        work.launch { audioDevices = e.audioDevices() }
    }
    /**
     * Omitted arguments keep the current device, while an explicit null selects the system default
     * and is stored as such.
     */
    fun chooseAudioDevice(mic: String? = micDevice, speaker: String? = speakerDevice) {
        micDevice = mic; speakerDevice = speaker
        configStore.setSetting("micDevice", mic)
        configStore.setSetting("speakerDevice", speaker)
        engine?.setAudioDevices(mic, speaker)
    }

    /**
     * Create and start the engine and register the enabled accounts. Surfaces a failure
     * as [engineError] so the UI shows the real cause.
     */
    fun startEngine() {
        try {
            val e = SoftphoneEngine(listener, callLogStore)
            // Surface engine diagnostics to the UI.
            e.onDiagnostic = { kind, detail ->
                engineError = "The phone engine stopped ($kind: $detail). It is reconnecting…"
            }
            // Both callbacks are set before start() so they are in place while it runs.
            e.onStarted = { started ->
                work.launch { audioDevices = started.audioDevices() }
            }
            e.start()
            // Send the accounts whose lines are on Do-Not-Disturb.
            e.setDoNotDisturbLabels(dndAccounts)
            // Register the enabled accounts.
            accounts.filter { it.enabled }.forEach { e.addAccount(it.toConfig()) }
            // The engine is kept only after start and account registration have all succeeded. If
            // any step throws, the field keeps its earlier value and the failure lands in
            // engineError.
            engine = e
            engineError = null
            syncChat()   // bring up chat watchers for the logged-in accounts
        } catch (t: Throwable) {
            // The engine couldn't start. Say exactly why.
            engineError = t.message ?: t.toString()
            println(t.stackTraceToString())
        }
    }

    /**
     * Turn one account on or off at runtime, without a restart.
     */
    fun setAccountEnabled(label: String, enabled: Boolean) {
        val updated = accounts.map { if (it.label == label) it.copy(enabled = enabled) else it }
        persist(updated); accounts = updated
        syncChat()   // join/leave its presence + message rooms
        // Persist and syncChat have already run when an unknown label returns here.
        val account = updated.firstOrNull { it.label == label } ?: return
        if (enabled) {
            engine?.addAccount(account.toConfig())            // registers immediately
            // The first account turned on becomes the calling line when none is chosen.
            if (callingAs.isBlank()) callingAs = label
        } else {
            engine?.removeAccount(label)
            registration.remove(label); registrationStatus.remove(label)
            // Falls back to the first enabled account, or "" when none is enabled.
            if (callingAs == label) callingAs = updated.firstOrNull { it.enabled }?.label ?: ""
        }
    }

    /** Attach to an engine that is already running. */
    fun bind(existing: SoftphoneEngine) {
        engine = existing
        // If the engine can't list its lines, this counts as none: every active account is added
        // and nothing is removed.
        val live = runCatching { existing.accountLabels() }.getOrDefault(emptySet())
        // Register every active account the engine doesn't know about yet.
        activeAccounts.filter { it.label !in live }.forEach { runCatching { existing.addAccount(it.toConfig()) } }
        // Drop engine accounts that are neither active accounts nor portal lines.
        val portalLive = portalLabels()
        live.filter { it !in activeAccounts.map(StoredAccount::label) && it !in portalLive }
            .forEach { runCatching { existing.removeAccount(it) } }
        syncChat()
        // Pushes the stored mic and speaker choice into the attached engine before fetching its
        // device list.
        existing.setAudioDevices(micDevice, speakerDevice)
        refreshAudioDevices()
    }

    /**
     * Remove an account entirely: drops the persisted entry, updates the chats and
     * unregisters its SIP line.
     */
    fun removeAccount(label: String) {
        val updated = accounts.filterNot { it.label == label }
        persist(updated); accounts = updated
        syncChat()
        if (callingAs == label) {
            callingAs = updated.firstOrNull { it.enabled }?.label ?: ""
        }
        registration.remove(label)
        engine?.removeAccount(label)
    }

    /** Set or clear an account's ring tone. Persisted. */
    fun setRingtone(label: String, uri: String?, name: String?) {
        val updated = accounts.map {
            if (it.label == label) it.copy(ringtoneUri = uri, ringtoneName = name) else it
        }
        persist(updated); accounts = updated
    }

    /**
     * Replace an account with its edited version. The old line is unregistered first;
     * the edited account is registered again when enabled.
     */
    fun updateAccount(originalLabel: String, account: StoredAccount) {
        // Unregisters by the original label because a rename changes the label. An unchanged label
        // is removed and then registered again below.
        engine?.removeAccount(originalLabel)
        // Drops both the old label and any other account already using the new label, so a rename
        // never leaves two entries with one label. The edited account moves to the end of the
        // list.
        val updated = accounts.filterNot { it.label == originalLabel || it.label == account.label } + account
        persist(updated); accounts = updated
        // The calling line follows a rename and also fills an empty choice.
        if (callingAs == originalLabel || callingAs.isBlank()) callingAs = account.label
        syncChat()
        registration.remove(originalLabel); registrationStatus.remove(originalLabel)
        if (account.enabled) engine?.addAccount(account.toConfig())
    }

    // Features to show; null means every feature is shown.
    var features by mutableStateOf<Set<String>?>(null); private set
    /** What the account needs before it can register here. */
    var manualSetup by mutableStateOf(false)

    /**
     * With no feature set, every feature is shown.
     */
    fun shows(feature: String): Boolean = features?.contains(feature) ?: true

    // The phone is on when the voip feature is shown or any line is stored.
    val phoneOn: Boolean get() = shows("voip") || accounts.isNotEmpty()

    // True when the portal manages the whole phone-line list. Backed by Compose
    // state so toggling it recomposes.
    var linesManaged by mutableStateOf(false)
        private set

    // Identify a line by its server and extension, not its display label.
    private fun lineKey(a: StoredAccount): String = "${a.server.lowercase()}|${a.extension}"

    // Keys of the lines the portal pushed on its last sync, so portal lines can be
    // told apart from the user's own lines.
    private fun portalKeys(): Set<String> =
        (configStore.setting(PORTAL_LINES_KEY) ?: return emptySet()).split(",")
            .filter { it.isNotBlank() }.toSet()

    // Writes the account store and the per-line settings together.
    private fun persist(list: List<StoredAccount>) {
        // Portal lines aren't kept in the account store, so their on/off state
        // and ringtone are kept in settings by line key.
        val portalKeys = portalKeys()
        list.filter { lineKey(it) in portalKeys }.forEach { a ->
            configStore.setSetting("off.${lineKey(a)}", if (a.enabled) null else "1")
            // Keep the per-line ringtone too (uri + display name).
            configStore.setSetting("ringtone.${lineKey(a)}", a.ringtoneUri?.let { "$it\n${a.ringtoneName ?: ""}" })
            // Also mirror the ringtone uri under the line's display label.
            configStore.setSetting("ringtone.label.${a.label}", a.ringtoneUri)
        }
        // Only non-portal lines go to the account store. Portal lines are rebuilt from each fresh
        // profile plus the settings written above.
        configStore.save(list.filterNot { lineKey(it) in portalKeys })
        val lastRegistered = list.filter { lineKey(it) in portalKeys }
        // Remember the labels of the portal lines, one per line.
        configStore.setSetting(PORTAL_LABELS, lastRegistered.joinToString("\n") { it.label }.ifEmpty { null })
    }

    private fun portalLabels(): Set<String> =
        (configStore.setting(PORTAL_LABELS) ?: return emptySet()).split("\n").filter { it.isNotBlank() }.toSet()

    fun applyPortal(p: PortalProfile) {
        features = p.features
        // A stale profile changes no grants, lines or settings.
        if (!p.fresh) return // a stale profile only updates the features.
        // A portal no longer granting the network feature clears the grants.
        if ("network" !in p.features) network.syncGrants(emptyList(), deviceName)
        else p.network?.let { network.syncGrants(it, deviceName) }
        // Portal line labels before this sync (for clearing only disappeared ones later).
        val portalLabelsBefore = portalLabels()
        // Whether the portal manages the whole line list.
        linesManaged = p.managed

        // The lines the portal wants; none unless voip is granted.
        val incoming = if ("voip" in p.features) p.accounts else emptyList()
        // Only the lines the previous portal sync put in place are eligible to be
        // dropped on this sync, unless the portal manages the whole list.
        val portalKeys = configStore.setting(PORTAL_LINES)?.split(",")
            ?.filter { it.isNotBlank() }?.toSet() ?: emptySet()
        // For example, server "Pbx" and extension "101" give the key "pbx|101".
        val incomingKeys = incoming.map { lineKey(it) }.toSet()
        // Removal runs before the add loop, so an incoming line can take a label freed here
        // without getting the extension suffix. Lines are matched by key, so a changed label alone
        // never drops a line.
        accounts.filter { lineKey(it) !in incomingKeys && (p.managed || lineKey(it) in portalKeys) }.forEach { removeAccount(it.label) }
        // Remember which lines the portal owns so user-added lines survive the next sync.
        configStore.setSetting(PORTAL_LINES, incomingKeys.joinToString(",").ifEmpty { null })

        for (a in incoming) {
            // The server is compared ignoring case, matching the lowercased server in lineKey.
            val existing = accounts.find { it.server.equals(a.server, true) && it.extension == a.extension }
            if (existing == null) {
                val prefs = configStore.setting("ringtone.${lineKey(a)}")?.split("\n")
                // The stored value is uri, newline, name. A blank name part becomes null, so a
                // value ending in a bare newline seeds the uri with no name.
                val seeded = if (prefs != null && prefs[0].isNotBlank()) {
                    a.copy(ringtoneUri = prefs[0], ringtoneName = prefs.getOrNull(1)?.ifBlank { null }) // Preserve user ringtone across saves.
                } else a
                // Only "1" marks a line off, which matches what persist writes for disabled portal
                // lines.
                val toSave = if (configStore.setting("off.${lineKey(a)}") == "1") seeded.copy(enabled = false) else seeded
                // Never put a portal line onto a label the user already has;
                // suffix the extension when the plain label is taken.
                val label = if (accounts.any { it.label == a.label }) "${a.label} ${a.extension}" else a.label
                saveAccount(toSave.copy(label = label))
            } else if (existing.password != a.password || existing.port != a.port) {
                // Password or port changed in the portal; update the stored account.
                updateAccount(existing.label, existing.copy(port = a.port, password = a.password))
            }
        }
        // Must run after the add loop and before the engine cleanup below. It rewrites the portal
        // label list that the cleanup compares with portalLabelsBefore, and it moves the portal
        // lines' on/off state and ringtone into settings.
        persist(accounts)

        // Unregister portal lines that disappeared this sync and have no stored account left.
        engine?.let { e ->
            val live = runCatching { e.accountLabels() }.getOrDefault(emptySet())
            (portalLabelsBefore - portalLabels()).filter { it in live }
                .filter { lbl -> accounts.none { it.label == lbl } }
                .forEach { lbl -> runCatching { e.removeAccount(lbl) } }
        }
    }

    /** Forget everything the portal gave us: its lines, their saved labels and the
     *  network directory. Manually-added lines stay. */
    fun clearPortal() {
        linesManaged = false
        network.syncGrants(emptyList(), deviceName) // the directory cannot be consulted while logged out
        /**
         * The two calls above still run on this early return, so managed mode and directory grants
         * are reset even when there is nothing else to clear.
         */
        if (features == null && configStore.setting(PORTAL_LINES) == null) return // nothing ours to clear
        features = null
        val connected = configStore.setting(PORTAL_LINES)?.split(",")?.toSet().orEmpty()
        /**
         * The server is lowercased before matching but the extension is not, so a stored entry
         * such as "host|101" must hold a lowercase server to match.
         */
        accounts.filter { "${it.server.lowercase(Locale.ROOT)}|${it.extension}" in connected }.forEach { removeAccount(it.label) }
        // Also drop portal lines the engine still holds that no account carries any more.
        val e = engine
        if (e != null) {
            // A failing engine query counts as no labels, so nothing is removed from the engine.
            val engineLabels = runCatching { e.accountLabels() }.getOrDefault(emptySet())
            portalLabels().filter { lbl ->
                lbl in engineLabels && accounts.none { it.label == lbl }
            }.forEach { lbl -> runCatching { e.removeAccount(lbl) } }
        }
        /**
         * The keys are cleared only after the removals, so if a removal throws, the recorded lines
         * remain for a later call.
         */
        configStore.setSetting(PORTAL_LABELS, null)
        configStore.setSetting(PORTAL_LINES, null)
    }

    fun saveAccount(account: StoredAccount) {
        // An account with the same label is replaced, and the saved one goes last.
        val next = accounts.filterNot { it.label == account.label } + account
        persist(next); accounts = next
        // With no calling line chosen, the first saved account becomes it.
        if (callingAs.isBlank()) callingAs = account.label
        // pick up the synced DND for this account
        if (configStore.setting(dndKey(account.label)) == "1" && account.label !in dndAccounts) {
            dndAccounts = dndAccounts + account.label
        }
        syncChat()
        // Disabled accounts are stored but not handed to the engine.
        if (account.enabled) engine?.addAccount(account.toConfig())
        if (account.label in dndAccounts) engine?.setDoNotDisturb(account.label, true)
    }

    /** Guard for anything that would take the line while a call is ringing: reports the
     *  problem and returns true while [incoming] is held. False when safe to proceed. */
    private fun refuseWhileRinging(): Boolean {
        if (incoming == null) return false
        lastCallProblem = "a call is ringing. Answer or decline it first"
        return true
    }

    /** Resolves the ringing call's customer page from the caller's number through its line's PBX. */
    private fun resolveCustomer(call: IncomingCall) {
        val transport = chatTransport ?: return
        val account = accounts.firstOrNull { it.label == call.company } ?: return
        work.launch {
            val url = runCatching {
                DashboardClient(transport, "https://${account.server}", "${account.extension}:${account.password}").customers(call.callerNumber)
            }.getOrNull()?.firstNotNullOfOrNull { it.url } ?: return@launch
            if (incoming?.callId == call.callId) incoming = incoming?.copy(customerUrl = url)
            // Answered meanwhile: the call card shows it.
            if (activeCallId == call.callId && activeCallCustomerUrl == null) activeCallCustomerUrl = url
        }
    }

    /** Answer the one ringing call. */
    fun answer() = incoming?.let { c ->
        engine?.answer(c.callId)
        activeCallId = c.callId; activeCallLabel = c.callerName.ifBlank { c.callerNumber }
        activeCallCompany = c.company; activeCallCustomerUrl = c.customerUrl; incoming = null
    }

    /** Reject the ringing call without answering. */
    fun decline() = incoming?.let { c -> engine?.hangup(c.callId); incoming = null }

    /** Hang up the active call, and the other leg too once the calls are merged. */
    fun hangup() {
        // Taken first: the active call's end puts the other leg on screen and clears the merge.
        val merged = otherCall?.takeIf { callsMerged }
        activeCallId?.let { engine?.hangup(it) }
        merged?.let { engine?.hangup(it.id) }
    }

    /** Call the dial-pad number on the [callingAs] line, or on the first active line.
     *  The number stays in the field when the call does not go out. */
    fun dial() {
        val raw = dialNumber.trim(); if (raw.isEmpty()) return
        if (refuseWhileRinging()) return // dialing out would drop the ringing call
        // Falls back to the first active line when the chosen one is missing or switched off.
        val p = activeAccounts.firstOrNull { it.label == callingAs } ?: activeAccounts.firstOrNull()
        if (p == null) {
            lastCallProblem = "no account is signed in and switched on, so there is no line to call out on"
            return
        }
        // A line that is not registered yet cannot carry the call: report it instead.
        if (registration[p.label] != true) {
            lastCallProblem = "${p.label} is not registered right now, so the call cannot go out — " +
                (registrationStatus[p.label] ?: "still connecting")
            return
        }
        // An earlier problem is cleared only when the call actually goes out.
        lastCallProblem = null
        engine?.placeCall(p.label, raw)
        // For outgoing calls the company field holds the line label, and the number is cleared
        // only here, which keeps it in the field on every refusal above.
        activeCallLabel = raw; activeCallCompany = p.label; activeCallCustomerUrl = null; dialNumber = ""
    }

    internal val listener: EngineListener = object : EngineListener {

        override fun onRegistrationState(accountLabel: String, registered: Boolean, statusText: String) {
            registration[accountLabel] = registered
            registrationStatus[accountLabel] = statusText
        }

        override fun onIncomingCall(call: IncomingCall) {
            // Only one call is handled at a time: a new incoming call while one is active, parked
            // or ringing is hung up at once.
            val busy = activeCallId != null || otherCall != null || incoming != null
            if (busy) {
                engine?.hangup(call.callId)
            } else {
                incoming = call
                resolveCustomer(call)
            }
        }

        override fun onCallState(callId: Int, state: String) {
            // Events for the parked call never touch the active call's state; only its disconnect
            // clears the parked slot and the merge flag.
            val parked = otherCall
            if (parked != null && callId == parked.id) {
                if (state == "DISCONNECTED") {
                    otherCall = null
                    callsMerged = false
                }
                return
            }
            // When the active call ends while another is parked, the parked call takes the screen.
            // It stays marked as held unless the two were merged, because a merged call was
            // already in audio.
            if (state == "DISCONNECTED" && parked != null && activeCallId == callId) {
                val merged = callsMerged
                otherCall = null
                callsMerged = false
                putOnScreen(parked)
                callOnHold = !merged
                return
            }
            when (state) {
                "CALLING", "CONNECTING", "EARLY" -> {
                    // A ringing incoming call only becomes active once it is answered.
                    val mayTake = incoming?.callId != callId &&
                        (activeCallId == callId ||
                            (activeCallId == null && (otherCall == null || state == "CALLING")))
                    if (mayTake) {
                        activeCallId = callId
                        callConnecting = true
                        // Ringing is shown only in EARLY, while the far end is alerting.
                        callRinging = state == "EARLY"
                    }
                }
                "CONFIRMED" -> {
                    activeCallId = callId
                    // Caller details from the answered incoming call fill only fields not already
                    // set. The label falls back to the number when the name is blank.
                    incoming?.takeIf { it.callId == callId }?.let {
                        if (activeCallCustomerUrl == null) activeCallCustomerUrl = it.customerUrl
                        if (activeCallLabel.isBlank()) activeCallLabel = it.callerName.ifBlank { it.callerNumber }
                        if (activeCallCompany.isBlank()) activeCallCompany = it.company
                        incoming = null
                    }
                    callConnecting = false
                    callRinging = false
                    callMuted = false
                    callOnHold = false
                    callStartedAt = Platform.nowMillis()
                    dtmfSent = ""
                    // A route chosen before the call connected is applied only now that audio
                    // exists.
                    applyPendingRoute()
                }
                "DISCONNECTED" -> {
                    // A pending audio route survives only when an unrelated call ends while a
                    // different call is still ringing, so the route can still apply to that call
                    // once answered.
                    if (activeCallId == null && (incoming == null || incoming!!.callId == callId)) {
                        pendingRoute = null
                        pendingRouteTries = 0
                    } else if (activeCallId == callId) {
                        pendingRoute = null
                        pendingRouteTries = 0
                    }
                    if (activeCallId == callId) {
                        activeCallId = null
                        callConnecting = false
                        callRinging = false
                        callMuted = false
                        callOnHold = false
                        callStartedAt = 0L
                        dtmfSent = ""
                        activeCallCustomerUrl = null
                    }
                    if (incoming?.callId == callId) incoming = null
                }
            }
        }

        override fun onCallHold(callId: Int, held: Boolean) {
            // Hold changes for calls other than the active one are ignored.
            if (activeCallId == callId) callOnHold = held
        }

        override fun onCallRestored(startedAt: Long) {
            // Only an earlier, positive start time is taken, so the timer can only move back. With
            // callStartedAt 1000, a restored 400 gives 400, while 1500 or 0 is ignored. With no
            // call timed (0) the range is empty and nothing changes.
            if (startedAt in 1 until callStartedAt) callStartedAt = startedAt
        }

        override fun onCallEnded(entry: CallLogEntry) {
            // Newest entries go first.
            callLog.add(0, entry)
            reconcileCallLog()
        }
    }
}
