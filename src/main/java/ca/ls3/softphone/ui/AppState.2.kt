package ca.ls3.softphone.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ca.ls3.softphone.core.CallLogEntry
import ca.ls3.softphone.core.CallLogStore
import ca.ls3.softphone.core.ChatTransport
import ca.ls3.softphone.core.ConfigStore
import ca.ls3.softphone.core.ContactStore
import ca.ls3.softphone.core.EngineListener
import ca.ls3.softphone.core.OutcomeAsks
import ca.ls3.softphone.core.SoftphoneEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex

/**
 * Holds the app's screen state. Fields built with mutableStateOf, mutableStateListOf or
 * mutableStateMapOf are Compose snapshot state, so writing them redraws the screens that read
 * them. Plain vars such as engine, deviceName and the platform callbacks do not trigger a redraw
 * when replaced.
 */
class AppState {
    /** The persisted account store: survives closing the app. */
    private val configStore = ConfigStore()

    /** The call log, persisted across launches. */
    val callLogStore = CallLogStore()

    /** The saved contacts book. */
    private val contactStore = ContactStore()

    /** The live link that carries chat, or null where there is none. */
    private val chatTransport: ChatTransport? = null

    // Short-lived work that should finish in the background rather than tie to
    // the screen.
    private val work = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Light / Dark / System theme: the live system setting plus the saved choice.
    var systemDark by mutableStateOf(false)
    /**
     * Starts at System, so until a saved choice is applied the theme follows [systemDark].
     */
    var themeChoice by mutableStateOf(ThemeChoice.System)

    /** The accounts with do-not-disturb switched on. */
    var dndAccounts by mutableStateOf<Set<String>>(emptySet())

    /** Per-account do-not-disturb applied on every device of the account. */
    val dndEverywhere: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    /** A pending do-not-disturb question for the user, or null. */
    var dndAsk by mutableStateOf<String?>(null)

    /** Why the last do-not-disturb change failed, or null. */
    var dndProblem by mutableStateOf<String?>(null)

    /** The configured accounts: the accounts drawer lists them for switching. */
    var accounts by mutableStateOf<List<Account>>(emptyList())

    /** Per-account SIP registration: [Account.uri] to registered? */
    val registration: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    /** Per-account detail for [registration] on the Accounts screen. */
    val registrationStatus: SnapshotStateMap<String, String> = mutableStateMapOf()

    /** Set when the saved accounts could not be read at startup. */
    val storageError: String? = null
    /**
     * Only this class can write the engine error; screens can read it but cannot clear or replace
     * it.
     */
    var engineError by mutableStateOf<String?>(null)
        private set

    // The background access the user granted in onboarding. Null means not asked
    // yet.
    var backgroundGranted by mutableStateOf<Boolean?>(null)

    /** What the onboarding still needs doing on this platform. */
    var backgroundNextStep by mutableStateOf(BackgroundNextStep(OnboardingChoice.Grant, OnboardingChoice.StayReachable))

    /** Whether onboarding's permission screen has already asked the OS for its permissions. */
    var permissionsAsked by mutableStateOf(false)

    /** The call currently ringing, or null. */
    var incoming by mutableStateOf<Call?>(null)

    /** The engine's call id for the active call: for the in-call quick ops. */
    var activeCallId by mutableStateOf<String?>(null)

    /** Identity of the remote party on the active call. */
    var activeCallLabel by mutableStateOf<String?>(null)
    var activeCallCompany by mutableStateOf<String?>(null)
    /** The customer URL the active caller resolved to. */
    var activeCallCustomerUrl by mutableStateOf<String?>(null)

    /** Opens a URL in the platform's browser. */
    var openUrl: ((String) -> Unit)? = null

    /** This device's name. */
    var deviceName: String = ""

    /** Opens the platform's scanner for a sign-in code, and delivers the
     *  scanned text. Null on platforms without one. */
    var scanQr: (((String?) -> Unit) -> Unit)? = null

    /** Whether this platform offers starting the app automatically. */
    var autoStartSupported by mutableStateOf(false)

    /** What the setup screen calls the auto-start setting on this platform. */
    var autoStartLabel by mutableStateOf("")

    /** Turns auto-start on or off. Returns whether the OS accepted it. Null
     *  where the app never offers it. */
    var applyAutoStart: ((Boolean) -> Boolean)? = null

    /** Whether auto-start is on. */
    var autoStart by mutableStateOf(false)

    /** The bottom bar icons' order, as screen names. */
    var barOrder by mutableStateOf<List<String>>(emptyList())

    /** The active call's connect time, for the live length timer. */
    var callStartedAt by mutableStateOf<kotlin.time.Instant?>(null)

    /** Whether the remote side is ringing. */
    var callRinging by mutableStateOf(false)

    /** Mute for the active call. */
    var callMuted by mutableStateOf(false)

    /** Hold for the active call. */
    var callOnHold by mutableStateOf(false)

    /** The other call on the line, or null. */
    var otherCall by mutableStateOf<SoftphoneEngine.OtherCall?>(null)

    /** Whether the calls are currently merged. */
    var callsMerged by mutableStateOf(false)
    /** DTMF tones sent this call, for user feedback. */
    var dtmfSent by mutableStateOf("")
    /** True from the moment we start dialing until the call is established. */
    var callConnecting by mutableStateOf(false)

    /** What has been typed on the dial pad. */
    var dialNumber by mutableStateOf("")

    /** Whether the bottom tab bar is showing the phone tab. */
    var onPhoneTab by mutableStateOf(true)
    var callingAs by mutableStateOf("")

    /** Calls whose outcome the user is asked about. */
    val outcomeAsks = OutcomeAsks()

    /** The call log entries, newest first. */
    val callLog: SnapshotStateList<CallLogEntry> = mutableStateListOf()

    /** When the recent calls were last looked at. */
    var recentsSeenAt by mutableStateOf(0L)

    /** The running SIP engine, or null before it starts. */
    var engine: SoftphoneEngine? = null

    /** Opens the platform's ringtone picker and delivers the chosen tone. */
    var ringtonePicker: ((String, (String, String) -> Unit) -> Unit)? = null

    /** Plays a ringtone as a preview. */
    var ringtonePreview: ((String) -> Unit)? = null

    /** Quits the app. */
    var onQuit: (() -> Unit)? = null

    /** The audio routes available for the active call. */
    var audioRoutes by mutableStateOf<List<AudioRoute>>(emptyList())

    /**
     * Installed by the platform and null until then. Replacing this function does not redraw
     * anything; only writing [audioRoutes] does.
     */
    var listAudioRoutes: (() -> List<AudioRoute>)? = null

    /**
     * Takes the route as a String, the same type that [pendingRoute] holds.
     */
    var chooseAudioRoute: ((String) -> Unit)? = null

    /** A route chosen but not yet applied, and how often applying it was tried. */
    var pendingRoute by mutableStateOf<String?>(null)
    /**
     * A plain private Int rather than snapshot state, so counting retries never causes a redraw
     * and nothing outside this class can change the count.
     */
    private var pendingRouteTries = 0

    /** Held one reconciliation burst at a time so two bursts never interleave. */
    val reconcileTurn = Mutex()
    /** Held only while a burst waits its turn, kept apart from [reconcileTurn]
     *  so it waits without entering the turn queue. */
    val reconcileWaiting = Mutex()

    var update by mutableStateOf<UpdateInfo?>(null)

    var updateProgress by mutableStateOf<Float?>(null)

    /** Set when a download fails, so the button can ask again. */
    var updateError by mutableStateOf(false)

    var installUpdate: ((String?) -> Unit)? = null

    /** Where downloads land. */
    var updateDir: String? = null

    /** True while an update check runs. */
    var updateChecking by mutableStateOf(false)

    /** When the last update check completed. */
    var updateCheckedAt by mutableStateOf(0L)

    var updateCollapsed by mutableStateOf<String?>(null)

    /** The address book. [contactsError] carries a load failure. */
    var contacts by mutableStateOf<List<Contact>>(emptyList())
    val contactsError: String? = null

    /** Chat state, or null where chat is unavailable. */
    val chat: ChatState? = ChatState()

    /** The chat link's port; 0 when no link was opened. */
    val chatPort: Int = 0

    /** Tasks: the grouped run/alert state. */
    val tasks: TaskState? = TaskState()

    /** Team info. */
    val team: TeamState? = TeamState()

    /** Whether the lines screen shows every phone extension. */
    var boardAllPhones by mutableStateOf(false)
    val network = NetworkState()

    /** Navigation asked for before the screen could act on it. */
    var pendingChat by mutableStateOf<String?>(null)
    var pendingNetwork by mutableStateOf(false)
    var pendingChats by mutableStateOf(false)
    var pendingCalendar by mutableStateOf(false)

    /** The compact dial pad on the Phone screen. */
    var pendingKeypad by mutableStateOf(false)

    var contactsOpen by mutableStateOf(false)

    /** The lines shown as pages; the rest are reachable through the drawer. */
    var shown by mutableStateOf<Set<String>>(emptySet())

    /** The last call's problem as text. */
    var lastCallProblem by mutableStateOf<String?>(null)

    /** The audio devices the system reports, once probed. */
    var audioDevices by mutableStateOf<AudioDevices?>(null)

    /** The screen's text size. */
    var textScale by mutableStateOf(2)

    /** Saved mic/speaker devices. */
    var micDevice by mutableStateOf<String?>(null)
    var speakerDevice by mutableStateOf<String?>(null)

    var features by mutableStateOf<Features?>(null)

    /** What the account needs before it can register here. */
    var manualSetup by mutableStateOf<ManualSetup?>(null)

    var linesManaged by mutableStateOf(false)

    /**
     * Both portal keys are instance vals, not const, because const is only allowed at top level or
     * in an object. Every AppState carries the same two fixed strings.
     */
    val PORTAL_LINES = "ext.account_lines_list"

    val PORTAL_LABELS = "ext.line_registration_lines"

    /** Forwards every engine callback into the state as an event. */
    val listener: EngineListener = object : EngineListener {
        // Each override only wraps its arguments, unchanged, in an event and hands it to
        // onEngineEvent. Any filtering or state change is decided there, not in the listener.
        override fun onRoster(entries: List<AppContact>) = onEngineEvent(RosterSynced(entries))

        override fun onRegistration(account: String, registered: Boolean) = onEngineEvent(
            RegistrationChanged(account, registered),
        )

        // The call id and caller may be null and are passed on as null; the listener does not
        // reject them.
        override fun onIncomingCall(callId: String?, from: String?) = onEngineEvent(
            IncomingRinging(callId, from),
        )

        override fun onDtmf(callId: String?, digit: String) = onEngineEvent(Dtmf(callId, digit))

        override fun onRemoteRinging() = onEngineEvent(RemoteRinging)

        override fun onCallConnected() = onEngineEvent(CallConnected)

        override fun onCallOnHold(onHold: Boolean) = onEngineEvent(CallOnHold(onHold))

        override fun onOtherCall(other: SoftphoneEngine.OtherCall?) = onEngineEvent(
            CallOther(other),
        )

        override fun onCallMerged(merged: Boolean) = onEngineEvent(CallMerged(merged))

        override fun onCallEstablished(callId: String?, muted: Boolean) = onEngineEvent(
            CallEstablished(callId, muted),
        )

        override fun onCallEnded(callId: String?, outcome: CallOutcome) = onEngineEvent(
            CallEnded(callId, outcome),
        )

        override fun onCallLog(counterparty: String?, inbound: Boolean, outcome: CallOutcome) =
            onEngineEvent(CallLogged(counterparty, inbound, outcome))

        override fun onCallFailed(reason: String?) = onEngineEvent(CallFailed(reason))

        override fun onRegistrationError(account: String, reason: String?) = onEngineEvent(
            RegistrationErrored(account, reason),
        )

        override fun onWarning(message: String) = onEngineEvent(EngineWarning(message))

        override fun onHeldSet(dn: String, held: Boolean) = onEngineEvent(HeldChanged(dn, held))

        // The seven values go into AccountStatusChanged in exactly the declared order. Several
        // share the types Boolean? or String?, so swapping two of them here would still compile
        // but would quietly give one field another's value.
        override fun onAccountStatus(
            uri: String,
            registered: Boolean,
            mwi: Boolean?,
            status: String?,
            condition: Boolean?,
            statusText: String?,
            statusSynced: Boolean,
        ) = onEngineEvent(AccountStatusChanged(uri, registered, mwi, status, condition, statusText, statusSynced))

        override fun onAccountStatusSynced() = onEngineEvent(AccountStatusSynced)

        override fun onDndState(uri: String?, enabled: Boolean) = onEngineEvent(DndChanged(uri, enabled))

        override fun onMissedCall() = onEngineEvent(MissedCall)

        override fun onIntrospect(id: String, question: String, callId: String?) = onEngineEvent(
            Introspect(id, question, callId),
        )

        override fun onControl(data: ByteArray) = onEngineEvent(ControlReceived(data))

        override fun onCallProblem(card: CallProblemCard) = onEngineEvent(CallProblemReceived(card))

        override fun onWriteResult(file: String, ok: Boolean, err: String?) = onEngineEvent(
            WriteResultReceived(file, ok, err),
        )
    }
}
