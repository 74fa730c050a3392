package ca.ls3.softphone.ui

import androidx.compose.runtime.mutableStateMapOf
import ca.ls3.softphone.core.ConfigStore
import ca.ls3.softphone.core.EngineListener
import ca.ls3.softphone.core.IncomingCall
import ca.ls3.softphone.core.SoftphoneEngine
import ca.ls3.softphone.core.StoredAccount
import ca.ls3.softphone.core.dndKey
import java.util.Locale

/** UI state of the softphone: accounts, their registration and the calls. */
class AppState(private val configStore: ConfigStore = currentConfigStore) {
    private val registration = mutableStateMapOf<String, Boolean>()
    private val registrationStatus = mutableStateMapOf<String, String>()
    private val PORTAL_LINES = "portal.connectedLines" // "server|extension" of portal-provided lines
    private val PORTAL_LABELS = "portal.accountLabels" // labels of the portal-provided lines

    /** How Do Not Disturb applies to an account. */
    enum class DndScope { Off, ThisDevice, AllDevices }

    data class OtherCall(val id: Int, val label: String, val company: String, val startedAt: Long, val muted: Boolean, val customerUrl: String?)

    /** Forget everything the portal gave us: its lines, their saved labels and the
     *  network directory. Manually-added lines stay. */
    fun clearPortal() {
        setLinesManaged(false)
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
        activeCallId?.let { engine?.hangup(it) }
        if (callsMerged) otherCall?.let { engine?.hangup(it.id) }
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

    private val network = NetworkState(configStore)

    /**
     * Log lines below the "diagnostics.logLevel" setting are dropped; a missing or non-numeric
     * setting means level 2, and only the newest 200 lines are kept.
     */
    val listener = EngineListener(
        onStateChange = { label, connected, status -> registration[label] = connected; registrationStatus[label] = status },
        onIncoming = { callId, name, number, account ->
            incoming = IncomingCall(callId, name, number, account, directoryLookup(number)?.customerUrl)
        },
        onCalling = { lastCallProblem = "the call was placed, but the firewall has not accepted it yet" },
        onConnected = { callId, startedAtMillis -> activeCallId = callId; callStartedAt = startedAtMillis; isMuted = false; isOnHold = false; callsMerged = false }, // start the call timer, clear mute and hold
        onEnded = { disposeCalls() },
        onMuteChange = { isMuted = it },
        onHoldChange = { on, callId -> if (callId == activeCallId) isOnHold = on },
        onTransferFailed = { lastCallProblem = "the call could not be transferred: $it" },
        onCallerVerified = { verified -> callerVerified = verified },
        onMergeChange = { merged, other ->
            callsMerged = merged; otherCall = other
            // merged legs belong to the line they were placed on
            if (merged) other?.company?.takeIf { it.isNotBlank() }?.let { activeCallCompany = it }
        },
        onKeypadToggle = { showKeypad = it },
        onEngineError = { lastCallProblem = it }, // an engine startup failure
        onDnd = { label, on -> if (on) dndAccounts = dndAccounts + label else dndAccounts = dndAccounts - label },
        onDirectoryMissed = { },
        onLog = { level, message ->
            val min = runCatching { configStore.setting("diagnostics.logLevel")?.toInt() }.getOrNull() ?: 2
            if (level >= min) { val l = logLines; logLines = l.takeLast(199) + "[${nowMillis()}] $message" }
        },
    )

    private var engine: SoftphoneEngine? = null

    private var deviceName = "this device"

}
