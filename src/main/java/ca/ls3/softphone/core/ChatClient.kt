package ca.ls3.softphone.core

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * One line's team chat on the PBX chat service at [baseUrl] (`/api/chat/...`). It signs in with the
 * line's extension and password, keeping the session token in [sessions], then waits on the
 * server's event feed. Every answer reaches [listener] on the main thread, named by [label].
 * Calls return at once; their work runs in the background.
 */
class ChatClient(
    private val label: String,
    private val baseUrl: String,
    private val transport: ChatTransport,
    private val sessions: ChatSessionStore,
    private val now: () -> Long,
    private val listener: ChatListener,
) {
    interface ChatListener {
        /** [replacesAll] is true for the full list, false for changed ones only. */
        fun onConversations(company: String, conversations: List<Conversation>, replacesAll: Boolean)
        fun onMessages(company: String, conversationId: String, messages: List<ChatMessage>, replacesAll: Boolean)
        fun onDirectory(company: String, people: List<ChatPerson>)
        fun onPresence(company: String, people: List<ChatPerson>)
        fun onChatStatus(company: String, connected: Boolean, detail: String?)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val wakeups = Channel<Unit>(Channel.CONFLATED)
    private val loaded = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var extension = ""
    @Volatile private var password = ""
    @Volatile private var token: String? = null
    private val key get() = "$baseUrl|$extension"

    fun signIn(extension: String, password: String) {
        this.extension = extension
        this.password = password
        token = sessions.load(key)
        go { listen() }
    }

    fun refreshDirectory() = work { directoryNow() }

    fun refreshConversations() = work { conversationsNow() }

    fun loadMessages(conversationId: String) = work { messagesNow(conversationId) }

    fun markRead(conversationId: String, messageId: String) =
        work { call("POST", "conversations/$conversationId/read", buildJsonObject { put("message_id", messageId) }) }

    /** Shows the message at once as "sending"; it becomes the server's copy, or "failed". */
    fun send(conversationId: String, body: String) = post(
        ChatMessage(conversationId = conversationId, clientId = UUID.randomUUID().toString(), senderExtension = extension,
            body = body, sentAt = now(), state = "sending"),
    )

    /** Sends a failed message again under the same client id, so the server never holds it twice. */
    fun retry(message: ChatMessage) {
        if (message.state == "failed") post(message.copy(state = "sending"))
    }

    private fun post(row: ChatMessage) = go {
        deliver { onMessages(label, row.conversationId, listOf(row), false) }
        val sent = try {
            decode<ChatMessage>(call("POST", "conversations/${row.conversationId}/messages",
                buildJsonObject { put("client_id", row.clientId); put("body", row.body) }))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            row.copy(state = "failed")
        }
        deliver { onMessages(label, row.conversationId, listOf(sent), false) }
    }

    /** [onDone] gets null when the server took the edit, else why not. */
    fun edit(messageId: String, body: String, onDone: (String?) -> Unit) =
        changeMessage("messages/$messageId/edit", buildJsonObject { put("body", body) }, onDone)

    /** Puts [emoji] on the message, or takes ours off if it is there. */
    fun react(messageId: String, emoji: String, onDone: (String?) -> Unit) =
        changeMessage("messages/$messageId/react", buildJsonObject { put("emoji", emoji) }, onDone)

    private fun changeMessage(path: String, body: JsonObject, onDone: (String?) -> Unit) = go {
        val why = try {
            val m = decode<ChatMessage>(call("POST", path, body))
            deliver { onMessages(label, m.conversationId, listOf(m), false) }
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reason(e)
        }
        deliver { onDone(why) }
    }

    /** Finds or starts the direct chat with [extension]. */
    fun openDirect(extension: String, onOpened: (String) -> Unit) =
        changeConversation("direct", buildJsonObject { put("extension", extension) }, onOpened)

    fun createGroup(title: String, members: List<String>, onCreated: (String) -> Unit) =
        changeConversation("groups", buildJsonObject { put("title", title); put("members", strings(members)) }, onCreated)

    fun addMembers(conversationId: String, members: List<String>) =
        changeConversation("conversations/$conversationId/members", buildJsonObject { put("add", strings(members)) })

    fun removeMember(conversationId: String, extension: String) =
        changeConversation("conversations/$conversationId/members", buildJsonObject { put("remove", extension) })

    fun renameGroup(conversationId: String, title: String) = setting(conversationId, "title", JsonPrimitive(title))

    fun setMuted(conversationId: String, muted: Boolean) = setting(conversationId, "muted", JsonPrimitive(muted))

    fun setPinned(conversationId: String, pinned: Boolean) = setting(conversationId, "pinned", JsonPrimitive(pinned))

    /** Whether someone with the group's code may ask to join. */
    fun setGuestsAllowed(conversationId: String, allowed: Boolean) =
        setting(conversationId, "guests_allowed", JsonPrimitive(allowed))

    private fun setting(conversationId: String, name: String, value: JsonPrimitive) =
        changeConversation("conversations/$conversationId", JsonObject(mapOf(name to value)))

    private fun changeConversation(path: String, body: JsonObject, then: (String) -> Unit = {}) = work {
        val c = decode<Conversation>(call("POST", path, body))
        deliver { onConversations(label, listOf(c), false); then(c.id) }
    }

    /** Leaving takes the group off the full list, which a partial one never does. */
    fun leaveGroup(conversationId: String) = work {
        call("POST", "conversations/$conversationId/leave")
        conversationsNow()
    }

    fun today(onResult: (DayCalls) -> Unit) = work {
        val day = decode<DayCalls>(call("GET", "today"))
        deliver { onResult(day) }
    }

    fun joinRequests(conversationId: String, onResult: (List<JoinRequest>) -> Unit) = work {
        val list = decodeList<JoinRequest>(call("GET", "conversations/$conversationId/requests"), "requests")
        deliver { onResult(list) }
    }

    fun decideJoin(requestId: String, approve: Boolean) =
        work { call("POST", "requests/$requestId", buildJsonObject { put("approve", approve) }) }

    /** Asks to join the group with [code]; [onResult] gets the answer, or null and why not. */
    fun join(code: String, onResult: (JoinResult?, String?) -> Unit) = go {
        val (result, why) = try {
            decode<JoinResult>(call("POST", "join", buildJsonObject { put("code", code) })) to null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null to reason(e)
        }
        deliver { onResult(result, why) }
    }

    /** Cuts short the wait before the next reconnect. */
    fun wake() {
        wakeups.trySend(Unit)
    }

    /** Stops everything; [forget] also drops the kept session, for a line that is gone. */
    fun close(forget: Boolean = false) {
        scope.cancel()
        if (forget) sessions.save(key, null)
    }

    /**
     * The event feed. Without a cursor it loads everything afresh and takes the server's cursor;
     * then it waits for what changed after it. On failure it reports, waits (doubling up to a
     * minute, or until [wake]) and starts afresh, since changes may have been missed.
     */
    private suspend fun listen() {
        var cursor: Long? = null
        var pause = FIRST_PAUSE_MS
        while (true) {
            try {
                val since = cursor
                val ev = pbxJson.parseToJsonElement(
                    if (since == null) call("GET", "events")
                    else call("GET", "events?since=$since&wait=$WAIT_S", timeoutMs = (WAIT_S + 15) * 1000),
                ).jsonObject
                if (since == null) {
                    directoryNow()
                    conversationsNow()
                    loaded.forEach { messagesNow(it) }
                    deliver { onChatStatus(label, true, null) }
                } else {
                    news(ev)
                }
                cursor = ev.getValue("cursor").jsonPrimitive.long
                pause = FIRST_PAUSE_MS
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                cursor = null
                deliver { onChatStatus(label, false, reason(e)) }
                withTimeoutOrNull(pause) { wakeups.receive() }
                pause = (pause * 2).coerceAtMost(60_000L)
            }
        }
    }

    private suspend fun news(ev: JsonObject) {
        val conversations = pbxJson.decodeFromJsonElement<List<Conversation>>(ev["conversations"] ?: JsonArray(emptyList()))
        val messages = pbxJson.decodeFromJsonElement<List<ChatMessage>>(ev["messages"] ?: JsonArray(emptyList()))
        val people = pbxJson.decodeFromJsonElement<List<ChatPerson>>(ev["presence"] ?: JsonArray(emptyList()))
        deliver {
            if (conversations.isNotEmpty()) onConversations(label, conversations, false)
            messages.groupBy { it.conversationId }.forEach { (id, rows) -> onMessages(label, id, rows, false) }
            if (people.isNotEmpty()) onPresence(label, people)
        }
        // A chat we were taken out of leaves only through the full list.
        if (ev["gone"]?.jsonArray?.isNotEmpty() == true) conversationsNow()
    }

    private suspend fun directoryNow() {
        val people = decodeList<ChatPerson>(call("GET", "directory"), "people")
        deliver { onDirectory(label, people) }
    }

    private suspend fun conversationsNow() {
        val all = decodeList<Conversation>(call("GET", "conversations"), "conversations")
        deliver { onConversations(label, all, true) }
    }

    private suspend fun messagesNow(conversationId: String) {
        val rows = decodeList<ChatMessage>(call("GET", "conversations/$conversationId/messages"), "messages")
        loaded += conversationId
        deliver { onMessages(label, conversationId, rows, true) }
    }

    /** A request with the session; a kept session the server no longer knows is replaced once. */
    private fun call(method: String, path: String, body: JsonObject? = null, timeoutMs: Int = TIMEOUT_MS): String {
        val url = "$baseUrl/api/chat/$path"
        val held = token
        return try {
            transport.request(method, url, body?.toString(), held ?: session(), timeoutMs)
        } catch (e: ChatHttpError) {
            if (e.status != 401 || held == null) throw e
            synchronized(this) { if (token == held) token = null }
            transport.request(method, url, body?.toString(), session(), timeoutMs)
        }
    }

    @Synchronized
    private fun session(): String = token ?: run {
        val answer = transport.request("POST", "$baseUrl/api/chat/session",
            buildJsonObject { put("extension", extension); put("password", password) }.toString(), null, TIMEOUT_MS)
        pbxJson.parseToJsonElement(answer).jsonObject.getValue("token").jsonPrimitive.content
            .also { token = it; sessions.save(key, it) }
    }

    private fun reason(e: Exception): String = serverReason(e) ?: when {
        e is ChatHttpError && e.status == 0 -> "Could not reach the chat server."
        e is ChatHttpError -> "The chat server said ${e.status}."
        else -> e.message ?: "The chat server gave an answer that could not be read."
    }

    private fun go(block: suspend () -> Unit) {
        scope.launch { block() }
    }

    /** Work whose failure has nowhere to be told: the next full load puts things right. */
    private fun work(block: suspend () -> Unit) = go {
        runCatching { block() }.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    }

    private suspend fun deliver(block: ChatListener.() -> Unit) = withContext(Dispatchers.Main) { listener.block() }

    private inline fun <reified T> decode(text: String): T = pbxJson.decodeFromString(text)

    private inline fun <reified T> decodeList(text: String, field: String): List<T> =
        pbxJson.decodeFromJsonElement(pbxJson.parseToJsonElement(text).jsonObject[field] ?: JsonArray(emptyList()))

    private fun strings(list: List<String>) = JsonArray(list.map(::JsonPrimitive))

    private companion object {
        const val TIMEOUT_MS = 15_000
        const val WAIT_S = 25
        const val FIRST_PAUSE_MS = 1_000L
    }
}
