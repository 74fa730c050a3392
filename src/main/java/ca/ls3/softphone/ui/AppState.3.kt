package ca.ls3.softphone.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import ca.ls3.softphone.core.BackgroundFailure
import ca.ls3.softphone.core.CallLogEntry
import ca.ls3.softphone.core.CallLogStore
import ca.ls3.softphone.core.ChatSessionStore
import ca.ls3.softphone.core.ChatTransport
import ca.ls3.softphone.core.ConfigStore
import ca.ls3.softphone.core.ContactStore
import ca.ls3.softphone.core.EngineListener
import ca.ls3.softphone.core.IncomingCall
import ca.ls3.softphone.core.NetPortalStore
import ca.ls3.softphone.core.NetPortalTransport
import ca.ls3.softphone.core.OutcomeAsks
import ca.ls3.softphone.core.SoftphoneEngine
import ca.ls3.softphone.core.dndKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex

class AppState(
    private val configStore: ConfigStore,
    internal val callLogStore: CallLogStore,
    private val contactStore: ContactStore,
    private val chatTransport: ChatTransport? = null,
    chatSessions: ChatSessionStore? = null,
    netTransport: NetPortalTransport? = null,
    netStore: NetPortalStore? = null,
) {

    /**
     * SupervisorJob keeps one failed child from cancelling the other background work; uncaught
     * failures go to the shared handler.
     */
    private val work = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + BackgroundFailure.handler("AppState"),
    )

    private var systemDark by mutableStateOf(true)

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

    private var dndAccounts by mutableStateOf<Set<String>>(emptySet())

    private val dndEverywhere = mutableStateMapOf<String, Boolean>()

    private var dndAsk by mutableStateOf<DndAsk?>(null)

    private var dndProblem by mutableStateOf<String?>(null)

    // Lines provisioned by the portal are not kept as stored accounts.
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

    val registration = mutableStateMapOf<String, Boolean>()

    val registrationStatus = mutableStateMapOf<String, String>()

    private val storageError: String? = configStore.lastError

    private var engineError by mutableStateOf<String?>(null)

    private var backgroundGranted by mutableStateOf(true)

    private var backgroundNextStep by mutableStateOf<String?>(null)

    private var permissionsAsked by mutableStateOf(configStore.flag("permissionsAsked"))

    /**
     * Autostart is on unless explicitly saved as "false".
     */
    private var autoStart by mutableStateOf(configStore.setting("autoStart") != "false")

    private var callStartedAt by mutableStateOf(0L)

    private var callRinging by mutableStateOf(false)

    private var callMuted by mutableStateOf(false)

    private var callOnHold by mutableStateOf(false)

    var otherCall by mutableStateOf<OtherCall?>(null)
        private set

    private var callsMerged by mutableStateOf(false)

    private var dtmfSent by mutableStateOf("")

    private var callConnecting by mutableStateOf(false)

    private var dialNumber by mutableStateOf("")

    private var onPhoneTab by mutableStateOf(true)

    /**
     * Empty when no account is enabled.
     */
    var callingAs by mutableStateOf(accounts.firstOrNull { it.enabled }?.label.orEmpty())

    val callLog: SnapshotStateList<CallLogEntry> =
        mutableStateListOf<CallLogEntry>().apply { addAll(callLogStore.all()) }

    /**
     * When unset or not a number, the current time is stored and used.
     */
    internal var recentsSeenAt: Long by mutableStateOf(
        configStore.setting("recentsSeen")?.toLongOrNull()
            ?: Platform.nowMillis().also { configStore.setSetting("recentsSeen", it.toString()) },
    )
        private set

    var incoming by mutableStateOf<IncomingCall?>(null)
        private set

    var activeCallId by mutableStateOf<Int?>(null)
        private set

    var activeCallLabel by mutableStateOf("")

    var activeCallCompany by mutableStateOf("")

    var activeCallCustomerUrl by mutableStateOf<String?>(null)

    private var deviceName = "Communications Bridge"

    private var autoStartSupported by mutableStateOf(false)

    private var autoStartLabel by mutableStateOf("Start automatically")

    /**
     * Stored as a comma list with empty items dropped: "a,,b" gives [a, b]; unset gives an empty
     * list.
     */
    private var barOrder by mutableStateOf(
        configStore.setting("barTabs")?.split(',')?.filter { it.isNotBlank() }
            ?: emptyList(),
    )

    private var engine: SoftphoneEngine? = null

    private var audioRoutes by mutableStateOf<List<AudioRoute>>(emptyList())

    private var pendingRoute by mutableStateOf<AudioRoute?>(null)

    private var pendingRouteTries = 0

    private var update by mutableStateOf<AppUpdate?>(null)

    private var updateProgress by mutableStateOf<UpdateProgress?>(null)

    private var updateError by mutableStateOf<String?>(null)

    private var updateChecking by mutableStateOf(false)

    private var updateCheckedAt by mutableStateOf(0L)

    private var updateCollapsed by mutableStateOf(true)

    var contacts by mutableStateOf(contactStore.all())
        private set

    private val contactsError: String? = contactStore.lastError

    val chat: ChatState? = chatTransport?.let { transport ->
        chatSessions?.let { ChatState(transport, it, { Platform.nowMillis() }) }
    }

    private val chatPort: Int = 8099

    val tasks: TaskState? = chatTransport?.let { TaskState(it, { Platform.nowMillis() }) }

    /**
     * The last lambda reads shown each time it runs, not at construction, so it sees later
     * changes.
     */
    val team: TeamState? = chatTransport?.let { transport ->
        TeamState(transport, { Platform.nowMillis() }, ::relayTeamInvite) { shown }
    }

    private var boardAllPhones by mutableStateOf(configStore.setting("boardPhones") == "all")

    val network: NetworkState = NetworkState(netTransport, netStore, work)

    internal val outcomeAsks = OutcomeAsks()

    internal val reconcileTurn = Mutex()

    internal val reconcileWaiting = Mutex()

    var pendingChat by mutableStateOf<ChatChannel?>(null)
        private set

    private var pendingNetwork by mutableStateOf(false)

    private var pendingChats by mutableStateOf(false)

    private var pendingCalendar by mutableStateOf(false)

    private var pendingKeypad by mutableStateOf(false)

    private var contactsOpen by mutableStateOf(false)

    private var shown by mutableStateOf(true)

    private var lastCallProblem by mutableStateOf<String?>(null)

    private var audioDevices by mutableStateOf<List<AudioDevice>>(emptyList())

    /**
     * The saved value is snapped to a supported scale; unparseable or missing gives 1.
     */
    private var textScale by mutableStateOf(
        nearestTextScale(configStore.setting("textScale")?.toFloatOrNull() ?: 1f),
    )

    private var micDevice by mutableStateOf(configStore.setting("micDevice"))

    private var speakerDevice by mutableStateOf(configStore.setting("speakerDevice"))

    private var features by mutableStateOf<Features?>(null)

    private var manualSetup by mutableStateOf(false)

    internal var linesManaged by mutableStateOf(false)

    private val PORTAL_LINES = "portal.lines"

    private val PORTAL_LABELS = "portal.labels"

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
