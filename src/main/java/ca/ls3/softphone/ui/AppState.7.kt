package ca.ls3.softphone.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ca.ls3.softphone.core.AudioDevice
import ca.ls3.softphone.core.ChatTransport
import ca.ls3.softphone.core.ConfigStore
import ca.ls3.softphone.core.Contact
import ca.ls3.softphone.core.ContactStore
import ca.ls3.softphone.core.SoftphoneEngine
import ca.ls3.softphone.core.StoredAccount
import ca.ls3.softphone.core.nameFor
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppState {
    private val configStore: ConfigStore
    private val contactStore: ContactStore
    private val chatTransport: ChatTransport?
    private val work: CoroutineScope
    private var engine: SoftphoneEngine? = null
    private var installUpdate: ((String) -> Unit)? = null
    private var updateDir: String? = null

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
            // start again. On success the progress is left set.
            runCatching { held.download(dir) { progress -> updateProgress = progress } }
                .onSuccess { installer -> install(installer) }
                .onFailure { error ->
                    updateError = error.message
                    updateProgress = null
                }
        }
    }

    var contacts by mutableStateOf<List<Contact>>(emptyList())
        private set

    val contactsError: String?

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

    val chat: ChatState?

    private val chatPort: Int

    val tasks: TaskState?

    val team: TeamState?

    var boardAllPhones by mutableStateOf(false)
        private set

    /** Shows every phone on the board; only the non-default choice is stored. */
    fun showAllPhones(all: Boolean) {
        boardAllPhones = all
        // Storing null for the default keeps the setting unset unless all phones are shown.
        configStore.setSetting("boardPhones", if (all) "all" else null)
    }

    val network: NetworkState

    fun reconcileCallLog(opened: Boolean = false) {
        val transport = chatTransport ?: return
        work.launch {
            // Failures are swallowed here, so a failed reconciliation leaves nothing for the UI to
            // report.
            runCatching { transport.reconcileCallLog(opened) }
        }
    }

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

    fun requestChatsTab() {
        pendingChats = true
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

    var shown by mutableStateOf(false)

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

    var lastCallProblem by mutableStateOf<String?>(null)

    var audioDevices by mutableStateOf<List<AudioDevice>>(emptyList())
        private set

    var textScale by mutableStateOf(1f)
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
}
