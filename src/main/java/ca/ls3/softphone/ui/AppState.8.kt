package ca.ls3.softphone.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ca.ls3.softphone.core.CallLogStore
import ca.ls3.softphone.core.ConfigStore
import ca.ls3.softphone.core.SoftphoneEngine
import ca.ls3.softphone.core.StoredAccount
import kotlinx.coroutines.launch

// Members used below and declared elsewhere in this class:
//   private val work: CoroutineScope
//   private val listener: EngineListener
//   var accounts: List<StoredAccount>
//   val dndAccounts: Set<String>
//   val activeAccounts: List<StoredAccount>
//   var callingAs: String
//   var engineError: String?
//   fun syncChat()
//   private fun setAudioDevices(list: List<AudioDevice>)
//   private fun persist(list: List<StoredAccount>)
//   private fun portalLabels(): Set<String>
/** Holds the live softphone engine + all reactive telephony state. */
class AppState(private val configStore: ConfigStore, internal val callLogStore: CallLogStore) {
    private val registration = mutableStateMapOf<String, Boolean>()   // label -> registered
    private val registrationStatus = mutableStateMapOf<String, String>() // label -> readable status

    private var engine: SoftphoneEngine? = null

    // Selected mic/speaker; null means the system default device.
    var micDevice by mutableStateOf<String?>(null); private set
    var speakerDevice by mutableStateOf<String?>(null); private set
    fun reconnectNow() { engine?.reconnect("opened by the user") }
    fun refreshAudioDevices() {
        val e = engine ?: return
        work.launch { setAudioDevices(e.audioDevices()) }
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
                work.launch { setAudioDevices(started.audioDevices()) }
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
    var manualSetup by mutableStateOf(false)

    /**
     * With no feature set, every feature is shown.
     */
    fun shows(feature: String): Boolean = features?.contains(feature) ?: true
}
