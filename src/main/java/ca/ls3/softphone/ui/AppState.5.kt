package ca.ls3.softphone.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ca.ls3.softphone.core.ConfigStore
import ca.ls3.softphone.core.SoftphoneEngine

/**
 * The softphone's on-screen state. Values are held in Compose state, so every screen reading
 * them recomposes when they change.
 */
class AppState(private val configStore: ConfigStore) {

    // --- active call ---
    var activeCallId by mutableStateOf<Int?>(null)
    var activeCallLabel by mutableStateOf("")
    var activeCallCompany by mutableStateOf("")
    var activeCallCustomerUrl by mutableStateOf<String?>(null)
    var callStartedAt by mutableStateOf(0L)
    var callRinging by mutableStateOf(false)
    var callMuted by mutableStateOf(false)
        private set
    var callOnHold by mutableStateOf(false)
        private set
    var otherCall by mutableStateOf<OtherCall?>(null)
        private set
    /**
     * True only with a call on screen, no second leg, and nothing still connecting.
     */
    val canAddCall: Boolean
        get() = activeCallId != null && otherCall == null && !callConnecting
    var callsMerged by mutableStateOf(false)
        private set
    var dtmfSent by mutableStateOf("")

    // --- in-call bar tab order (persisted) ---
    var barOrder by mutableStateOf<List<String>>(emptyList())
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

    /** The device name. */
    var deviceName: String = ""

    /** Scans a QR code and hands its text to the given callback; supplied by the host. */
    var scanQr: (((String?) -> Unit) -> Unit)? = null

    /** Whether this device supports auto-start, and the label shown for it. */
    var autoStartSupported by mutableStateOf(false)
    var autoStartLabel by mutableStateOf("")

    /** Applies the auto-start choice on the device; supplied by the host. */
    var applyAutoStart: ((Boolean) -> Boolean)? = null

    /** The user's auto-start choice, set and persisted by [useAutoStart]. */
    var autoStart by mutableStateOf(false)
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

    private var engine: SoftphoneEngine? = null

}
