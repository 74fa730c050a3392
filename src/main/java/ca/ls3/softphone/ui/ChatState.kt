package ca.ls3.softphone.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import ca.ls3.softphone.core.ChatClient
import ca.ls3.softphone.core.ChatMessage
import ca.ls3.softphone.core.ChatPerson
import ca.ls3.softphone.core.ChatSessionStore
import ca.ls3.softphone.core.ChatTransport
import ca.ls3.softphone.core.Conversation
import ca.ls3.softphone.core.DayCalls
import ca.ls3.softphone.core.JoinRequest
import ca.ls3.softphone.core.StoredAccount

/**
 * State for team messaging.
 *
 * One chat client per company account, each keyed by the account's label.
 */
class ChatState(
    private val transport: ChatTransport,
    private val sessions: ChatSessionStore,
    private val now: () -> Long,
) : ChatClient.ChatListener {

    private val clients = mutableMapOf<String, ChatClient>()

    val companies: SnapshotStateList<String> = mutableStateListOf()

    /** Company whose chats are showing. */
    var current by mutableStateOf("")
        private set

    private val conversationsBy = mutableStateMapOf<String, List<Conversation>>()
    private val messagesBy = mutableStateMapOf<String, List<ChatMessage>>()
    private val directoryBy = mutableStateMapOf<String, List<ChatPerson>>()
    private val problemBy = mutableStateMapOf<String, String?>()

    private val extensionBy = mutableStateMapOf<String, String>()

    private val signatureBy = mutableMapOf<String, String>()

    /** Conversation whose messages are open. */
    var openId by mutableStateOf<String?>(null)
        private set

    /**
     * A chat that arrives while this is false is not read, so it counts as
     * unread and raises a notification.
     */
    var visible by mutableStateOf(false)

    /** Announce a message that nobody is looking at. */
    var notify: ((title: String, body: String) -> Unit)? = null

    /** Unread chats plus chats waiting to be let in. */
    var badge: ((Int) -> Unit)? = null

    /** Clears the app's own notification for one chat, once it has been read. */
    var dismissNotifications: ((String) -> Unit)? = null

    private fun publishBadge() {
        // Counts every company, not just the one showing.
        badge?.invoke(totalUnread() + totalPending())
    }

    private val announced = mutableSetOf<String>()


    private val draftsBy = mutableStateMapOf<String, String>()

    /** Why a company's chat connection is down, if it is. */
    fun problem(label: String = current): String? = problemBy[label]

    /** Our extension in a company. */
    fun me(label: String = current): String = extensionBy[label].orEmpty()

    /** Unread in a company; the app-wide total is built from this. */
    fun unread(label: String): Int = conversationsBy[label].orEmpty().sumOf { it.unread }

    fun totalUnread(): Int = companies.sumOf { unread(it) }

    /** Requests to join, summed over a company's chats. */
    fun pending(label: String = current): Int =
        conversationsBy[label].orEmpty().sumOf { it.pendingRequests }

    fun totalPending(): Int = companies.sumOf { pending(it) }

    /** Conversations in a company, pinned first, then most recent first. */
    fun conversations(label: String = current): List<Conversation> =
        (conversationsBy[label].orEmpty()).sortedWith(
            compareByDescending<Conversation> { it.pinned }.thenByDescending { it.lastAt },
        )

    fun messages(conversationId: String): List<ChatMessage> =
        messagesBy[conversationId].orEmpty()

    fun directory(label: String = current): List<ChatPerson> =
        directoryBy[label].orEmpty().sortedWith(
            compareBy<ChatPerson>({ it.department }, { it.displayName.ifBlank { it.extension } }),
        )

    /**
     * Only the company that is showing is searched. An id from another company gives null.
     */
    fun conversation(id: String): Conversation? =
        conversationsBy[current].orEmpty().firstOrNull { it.id == id }

    /** The open conversation, looked up in the company that is showing. */
    fun open(): Conversation? = openId?.let(::conversation)

    /**
     * Who an extension is, if the directory knows: a display name when it can
     * be and the extension when it cannot, never a blank.
     */
    fun nameFor(extension: String, label: String = current): String =
        (directoryBy[label].orEmpty().firstOrNull { it.extension == extension })
            ?.displayName?.ifBlank { null } ?: extension

    fun personFor(extension: String, label: String = current): ChatPerson? =
        directoryBy[label].orEmpty().firstOrNull { it.extension == extension }

    /** What was being typed in a conversation. */
    fun draft(conversationId: String): String = draftsBy[conversationId].orEmpty()

    fun setDraft(conversationId: String, text: String) {
        draftsBy[conversationId] = text
    }

    fun select(label: String) {
        // A label that is not a live company is ignored and nothing changes.
        if (label !in companies) return
        current = label
        // The open conversation is looked up in the company that is showing, so it cannot stay
        // open across a switch.
        openId = null
        // Load what the company has not shown yet.
        if (directoryBy[label].isNullOrEmpty()) clients[label]?.refreshDirectory()
        if (conversationsBy[label] == null) clients[label]?.refreshConversations()
    }

    fun openConversation(id: String) {
        openId = id
        // Messages loaded by this call may not have arrived yet, so the read below uses whatever
        // is already held for the room.
        clients[current]?.loadMessages(id)
        // Opening a chat is what reads it.
        messages(id).lastOrNull { !it.system }?.takeIf { it.id.isNotBlank() }?.let {
            clients[current]?.markRead(id, it.id)
        }
        // Clear the dot straight away rather than waiting on the server.
        clearLocalUnread(current, id)
    }

    /** Apply our own read to the local list. */
    private fun clearLocalUnread(company: String, conversationId: String) {
        val list = conversationsBy[company] ?: return
        var touched = false
        val updated = list.map {
            if (it.id == conversationId && it.unread != 0) {
                touched = true
                it.copy(unread = 0)
            } else it
        }
        // Written back, and the badge republished, only when a count changed, so observers are
        // not woken for nothing. The notification is dismissed either way.
        if (touched) { conversationsBy[company] = updated; publishBadge() }
        dismissNotifications?.invoke(conversationId)
    }

    fun closeConversation() {
        openId = null
    }

    fun send(body: String) {
        val id = openId ?: return
        clients[current]?.send(id, body)
        draftsBy[id] = ""
    }

    /** Why the last edit or reaction was refused. */
    var editProblem by mutableStateOf<String?>(null)

    /**
     * Edit one of our own messages. [onDone] receives why it was refused, or
     * null when the server took it.
     */
    fun edit(message: ChatMessage, body: String, onDone: (String?) -> Unit = { editProblem = it }) {
        // Clear the last outcome so only the result of this action shows.
        editProblem = null
        if (message.id.isBlank()) {
            onDone("That message has not been sent yet.")
            return
        }
        val client = clients[current]
        if (client == null) onDone("Not signed in.") else client.edit(message.id, body, onDone)
    }

    /** Put a reaction on a message. [onDone] receives why it was refused, or null. */
    fun react(message: ChatMessage, emoji: String, onDone: (String?) -> Unit = { editProblem = it }) {
        editProblem = null

        if (message.id.isBlank()) {
            onDone("That message has not been sent yet.")
            return
        }
        val client = clients[current]
        if (client == null) onDone("Not signed in.") else client.react(message.id, emoji, onDone)
    }

    fun retry(message: ChatMessage) {
        clients[current]?.retry(message)
    }

    fun startDirect(extension: String) {
        clients[current]?.openDirect(extension) { openConversation(it) }
    }

    fun createGroup(title: String, members: List<String>) {
        clients[current]?.createGroup(title, members) { openConversation(it) }
    }

    /** Add people to a group. */
    fun addMembers(conversationId: String, members: List<String>) {
        clients[current]?.addMembers(conversationId, members)
    }

    /** Take one person out of a group. */
    fun removeMember(conversationId: String, extension: String) {
        clients[current]?.removeMember(conversationId, extension)
    }

    /** Rename a group. */
    fun renameGroup(conversationId: String, title: String) {
        clients[current]?.renameGroup(conversationId, title)
    }

    /** Leave a group and close it here. */
    fun leaveGroup(conversationId: String) {
        clients[current]?.leaveGroup(conversationId)
        openId = null
    }

    /** Mute or unmute a chat. */
    fun setMuted(conversationId: String, muted: Boolean) {
        clients[current]?.setMuted(conversationId, muted)
    }

    /** Pin or unpin a chat. */
    fun setPinned(conversationId: String, pinned: Boolean) {
        clients[current]?.setPinned(conversationId, pinned)
    }

    /** What today looks like in each company. */
    private val todayBy = mutableStateMapOf<String, DayCalls>()

    fun today(label: String): DayCalls? = todayBy[label]

    /** Refresh every company's numbers. */
    fun refreshToday() {
        for (label in companies) {
            clients[label]?.today { todayBy[label] = it }
        }
    }

    /** Open a group to joining, or close it. */
    fun setGuestsAllowed(conversationId: String, allowed: Boolean) {
        clients[current]?.setGuestsAllowed(conversationId, allowed)
    }

    /** Who is waiting to be let in, keyed by the group they are asking to join. */
    private val requestsBy = mutableStateMapOf<String, List<JoinRequest>>()

    fun joinRequests(conversationId: String): List<JoinRequest> =
        requestsBy[conversationId].orEmpty()

    /** Fetch who is waiting to join a group. */
    fun refreshJoinRequests(conversationId: String) {
        clients[current]?.joinRequests(conversationId) { requestsBy[conversationId] = it }
    }

    /** Let someone in, or refuse, and drop the request from the local list. */
    fun decideJoin(conversationId: String, requestId: String, approve: Boolean) {
        clients[current]?.decideJoin(requestId, approve)
        // Dropped locally straight away, whatever the server answers.
        requestsBy[conversationId] = joinRequests(conversationId).filterNot { it.id == requestId }
    }

    /** Forget the last join's outcome. */
    fun clearJoinMessage() {
        joinMessage = null
    }

    /**
     * The last join attempt's outcome, said in a sentence someone can read.
     * Cleared before every attempt.
     */
    var joinMessage by mutableStateOf<String?>(null)

    var joining by mutableStateOf(false)
        private set

    /** Join with a group link's code, into the company that is showing. */
    fun join(code: String) {
        // With no client, nothing is sent and joining stays false.
        val client = clients[current] ?: return
        joining = true
        joinMessage = null
        client.join(code) { result, error ->
            joining = false
            joinMessage = when {
                error != null -> error
                // "member" is the one state that means no request was made.
                result?.state == "member" -> "You are already in that group."
                // The request is waiting until someone inside lets you in.
                result != null -> {
                    // Title "Support" with company "North" gives "Support at North". A blank part
                    // is left out.
                    val company = listOfNotNull(
                        result.title.takeIf { it.isNotBlank() },
                        result.company.takeIf { it.isNotBlank() }?.let { "at $it" },
                    ).joinToString(" ")
                    "Asked to join $company. It will appear here once they let you in."
                }
                else -> "Could not ask to join. Try again."
            }
        }
    }

    /** Refresh the open company's chats. */
    fun refresh() {
        clients[current]?.refreshConversations()
        clients[current]?.refreshDirectory()
    }

    /** Wake every client. */
    fun wake() {
        for (client in clients.values) client.wake()
    }

    /**
     * Bring the clients in line with the enabled accounts: one client per
     * account label, replaced when its server, port or extension changes.
     */
    fun syncAccounts(accounts: List<StoredAccount>, chatPort: Int) {
        val wanted = accounts.filter { it.enabled }
        val live = wanted.map { it.label }
        // Close clients whose account is gone and forget what they held.
        for (label in clients.keys.toList().filter { it !in live }) {
            clients.remove(label)?.close(true)
            // Messages, drafts and join requests are keyed by conversation id rather than company,
            // so removing a company leaves them in place.
            conversationsBy.remove(label)
            directoryBy.remove(label)
            problemBy.remove(label)
            extensionBy.remove(label)
            signatureBy.remove(label)
        }
        companies.removeAll { it !in live }

        for (account in wanted) {
            // A client is kept only while these three stay the same.
            val signature = "${account.server}|${account.port}|${account.extension}"
            if (clients.containsKey(account.label)) {
                // Skipping here also skips the extension update below, which is safe because the
                // extension is part of the signature.
                if (signatureBy[account.label] == signature) continue
                clients.remove(account.label)?.close(true)
                conversationsBy.remove(account.label)
                directoryBy.remove(account.label)
            }
            signatureBy[account.label] = signature

            val client = ChatClient(
                account.label,
                "https://${account.server}:$chatPort",
                transport,
                sessions,
                now,
                this@ChatState,
            )
            clients[account.label] = client
            extensionBy[account.label] = account.extension
            client.signIn(account.extension, account.password)
        }
        // Rebuilt from the account list, so companies keep the order of the enabled accounts.
        companies.clear()
        companies.addAll(live)
        // If the company we were showing went away, show one that exists.
        if (current !in companies) current = companies.firstOrNull().orEmpty()
    }

    fun stop() {
        // Cached conversations, directory and companies are kept. Only the clients go.
        clients.values.forEach { it.close() }
        clients.clear()
    }

    /**
     * A full list replaces the company's conversations. A partial one only updates or adds by id
     * and never removes one.
     */
    override fun onConversations(company: String, conversations: List<Conversation>, replacesAll: Boolean) {
        if (replacesAll) {
            conversationsBy[company] = conversations
            // Close the open room if the showing company's list no longer holds it.
            if (company == current && openId != null && conversations.none { it.id == openId }) {
                openId = null
            }
            announceRequests(conversations)
            return
        }
        // Existing entries keep their place and new ids go last. Display order comes from
        // conversations(), not from this list.
        val merged = (conversationsBy[company].orEmpty())
            .associateBy { it.id }.toMutableMap()
        for (conversation in conversations) merged[conversation.id] = conversation
        conversationsBy[company] = merged.values.toList()
        // Only the pushed conversations are checked for new join requests.
        announceRequests(conversations)
    }

    override fun onMessages(
        company: String,
        conversationId: String,
        messages: List<ChatMessage>,
        replacesAll: Boolean,
    ) {
        // A backfill replaces the room's contents.
        if (replacesAll) {
            val held = messagesBy[conversationId].orEmpty()
            // Keep our own unsent rows unless the server already has them by client id.
            val stillMine = held.filter { it.state == "sending" || it.state == "failed" }
            // Unsent rows (state "sending" or "failed") survive a backfill unless the server list
            // carries the same client id. A held row with a blank client id is always kept, since
            // blank ids are never put in this set.
            val known = messages.mapNotNull { it.clientId.takeIf { c -> c.isNotBlank() } }.toSet()
            messagesBy[conversationId] =
                (messages + stillMine.filterNot { it.clientId in known }).sortedBy { it.sentAt }
            // History arriving in the open room is read.
            if (openId == conversationId && company == current) {
                // Picks the last non-system row from the server that has a server id. Our own
                // unsent rows never count.
                messages.lastOrNull { !it.system && it.id.isNotBlank() }
                    ?.let { clients[company]?.markRead(conversationId, it.id) }
            }
            // A backfill is not announced.
            return
        }

        // A live push is merged in by client id or server id rather than
        // replacing the room's contents.
        val held = (messagesBy[conversationId] ?: emptyList()).toMutableList()
        for (incoming in messages) {
            // A pushed row replaces the held one with the same client id, which is how a "sending"
            // row becomes the server's copy, or else the one with the same server id. A row with
            // both ids blank is always appended.
            val at = held.indexOfFirst {
                (incoming.clientId.isNotBlank() && it.clientId == incoming.clientId) ||
                    (incoming.id.isNotBlank() && it.id == incoming.id)
            }
            if (at >= 0) held[at] = incoming else held += incoming
        }
        // Rows are ordered by sentAt, so a replaced row moves if its time changed.
        if (held.size > 1) held.sortBy { it.sentAt }
        messagesBy[conversationId] = held

        // Only this live path needs the app to be visible before a message counts as read. The
        // backfill path above does not check visible.
        val watching = visible && openId == conversationId && company == current
        if (watching) {
            messages.lastOrNull { !it.system && it.id.isNotBlank() }
                ?.let { clients[company]?.markRead(conversationId, it.id) }
        }
        if (!watching && !replacesAll) {
            val mine = extensionBy[company].orEmpty()
            val conversation = (conversationsBy[company].orEmpty()).firstOrNull { it.id == conversationId }
            // A muted chat counts its unread but raises no notice.
            val fresh = messages.takeIf { conversation?.muted != true }.orEmpty()
                .filterNot { it.system || it.senderExtension == mine || it.id.isBlank() }
                .filterNot { it.id in announced }
                // An edit is not announced again.
                .filterNot { it.wasEdited }
            for (message in fresh) {
                announced += message.id
                // Sender name from the message first, then the directory, then the bare extension.
                val who = message.senderName.ifBlank { nameFor(message.senderExtension, company) }
                val group = conversation?.displayName().orEmpty()
                // A group title reads like "201 — Support" when the sender has no directory name.
                // A direct chat uses only the sender.
                val title = if (conversation?.isGroup() == true && group.isNotBlank()) "$who — $group" else who
                notify?.invoke(title, message.body)
            }
            // Bound the set so it cannot grow for as long as the app runs.
            if (announced.size > 500) announced.clear()
            publishBadge()
        }
        // A message arriving in the room we are looking at is read.
        if (watching) {
            held.lastOrNull { !it.system && it.id.isNotBlank() }
                ?.let { clients[company]?.markRead(conversationId, it.id) }
            clearLocalUnread(company, conversationId)
        }
    }

    /**
     * Raise "people are waiting to join" only when a conversation's count of
     * requests grows past the one last seen, never once per refresh.
     */
    private val announcedRequests = mutableMapOf<String, Int>()

    private fun announceRequests(conversations: List<Conversation>) {
        for (conversation in conversations) {
            // Only growth past the last count seen is announced. Seen 2 and now 3 raises one
            // notice saying 3 people are waiting. Seen 3 and now 1 stores 1, so a later 2 is
            // announced again.
            val before = announcedRequests[conversation.id] ?: 0
            if (conversation.pendingRequests > before) {
                notify?.invoke(
                    "Waiting to join ${conversation.displayName()}",
                    if (conversation.pendingRequests == 1) "Someone is asking to join. Open the group to let them in."
                    else "${conversation.pendingRequests} people are asking to join. Open the group to let them in.",
                )
            }
            announcedRequests[conversation.id] = conversation.pendingRequests
        }
        publishBadge()
    }

    override fun onDirectory(company: String, people: List<ChatPerson>) {
        directoryBy[company] = people
    }

    /**
     * Presence lands on the people already in the directory: a known person
     * keeps their entry with the new presence, an unknown one is added.
     */
    override fun onPresence(company: String, people: List<ChatPerson>) {
        // A known person keeps every field but presence. Someone not yet listed is added as
        // pushed.
        val held = (directoryBy[company].orEmpty()).associateBy { it.extension }.toMutableMap()
        for (person in people) {
            val existing = held[person.extension]
            held[person.extension] = existing?.copy(presence = person.presence) ?: person
        }
        directoryBy[company] = held.values.toList()
    }

    override fun onChatStatus(company: String, connected: Boolean, detail: String?) {
        // A disconnect may come with no detail, so a null problem does not prove the connection is
        // up.
        problemBy[company] = if (connected) null else detail
    }

    /** Whether a send is still in flight in the room. */
    fun sending(conversationId: String): Boolean =
        messages(conversationId).any { it.state == "sending" }

}
