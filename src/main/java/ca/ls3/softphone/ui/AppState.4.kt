package ca.ls3.softphone.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ca.ls3.softphone.core.CallLogStore
import ca.ls3.softphone.core.ChatSessionStore
import ca.ls3.softphone.core.ChatTransport
import ca.ls3.softphone.core.ConfigStore
import ca.ls3.softphone.core.ContactStore
import ca.ls3.softphone.core.DndClient
import ca.ls3.softphone.core.IncomingCall
import ca.ls3.softphone.core.NetPortalStore
import ca.ls3.softphone.core.NetPortalTransport
import ca.ls3.softphone.core.SoftphoneEngine
import ca.ls3.softphone.core.StoredAccount
import ca.ls3.softphone.core.dndKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AppState(
    private val configStore: ConfigStore = ConfigStore(),
    private val callLogStore: CallLogStore = CallLogStore(),
    private val contactStore: ContactStore = ContactStore(),
    // Control channel to the app's own server: chat, and the Do Not Disturb
    // switch that applies to every device of the same number.
    private val chatTransport: ChatTransport? = null,
    // Chat history persistence.
    chatSessionStore: ChatSessionStore? = null,
    // Net Portal transport; injectable so a fake can stand in.
    netPortalTransport: NetPortalTransport? = null,
    // Device-local store for Net Portal data.
    netPortalStore: NetPortalStore? = null,
) {
    enum class DndScope { Off, ThisDevice, AllDevices }

    // App-wide background scope: app-state work (the DND-on-every-device
    // check, the DND toggle sync) runs here, independent of any screen
    // composition, so it finishes even when the user navigates away.
    private val work = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // The host's system theme.
    var systemDark by mutableStateOf(false)

    // Explicit theme choice; null = follow the system theme.
    private var themeChoice by mutableStateOf<Boolean?>(null)

    // Labels with Do Not Disturb on this device only; persisted in the config store.
    var dndAccounts by mutableStateOf<Set<String>>(emptySet())
        private set
    val dndEverywhere = mutableStateMapOf<String, Boolean>() // label → DND on every device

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
            for (acct in enabledAccounts) {
                // A failing account is skipped and the loop goes on; a reply with set false leaves
                // the current entry as it was.
                runCatching { dndClient(transport, acct).current() }
                    .onSuccess { if (it.set) dndEverywhere[acct.label] = it.everywhere }
            }
        }
    }

    var accounts by mutableStateOf<List<StoredAccount>>(emptyList())

    val registration = mutableStateMapOf<String, Boolean>()
    val registrationStatus = mutableStateMapOf<String, String>()

    val storageError: String?

    // The last colloquial explanation of an engine or accounts failure, shown by the shell.
    var engineError by mutableStateOf<String?>(null)

    // Background ring permission state; [backgroundNextStep] explains what to do next.
    var backgroundGranted by mutableStateOf(false)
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
    private var engine: SoftphoneEngine? = null

    var incoming by mutableStateOf<IncomingCall?>(null)

}
