package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** A chat as the signed-in extension sees it; a direct chat's [title] is the other person. */
@Serializable
data class Conversation(
    val id: String,
    val kind: String = "direct",
    val title: String = "",
    val members: List<String> = emptyList(),
    val unread: Int = 0,
    @SerialName("pending_requests") val pendingRequests: Int = 0,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    @SerialName("guests_allowed") val guestsAllowed: Boolean = false,
    /** A group's join code, handed to someone who wants in. */
    val code: String = "",
    @SerialName("last_at") val lastAt: Long = 0,
) {
    fun isGroup(): Boolean = kind == "group"

    fun displayName(): String = title.ifBlank { members.joinToString(", ") }
}

/**
 * One message. [id] is blank until the server has it; [state] is "sending" or "failed" for our own
 * rows not yet accepted, and blank otherwise. [reactions] maps an emoji to who put it there.
 */
@Serializable
data class ChatMessage(
    val id: String = "",
    @SerialName("conversation_id") val conversationId: String = "",
    @SerialName("client_id") val clientId: String = "",
    @SerialName("sender") val senderExtension: String = "",
    @SerialName("sender_name") val senderName: String = "",
    val body: String = "",
    @SerialName("sent_at") val sentAt: Long = 0,
    @SerialName("edited") val wasEdited: Boolean = false,
    val system: Boolean = false,
    val reactions: Map<String, List<String>> = emptyMap(),
    @Transient val state: String = "",
) {
    fun isMine(me: String): Boolean = senderExtension == me
}

@Serializable
data class ChatPerson(
    val extension: String,
    @SerialName("name") val displayName: String = "",
    val department: String? = null,
    /** "available", "away", "offline"... as the server says. */
    val presence: String = "offline",
)

/** Someone asking to join a group. */
@Serializable
data class JoinRequest(val id: String, val extension: String = "", val name: String = "", val at: Long = 0)

/** The answer to a join code: [state] "member" when already in, else "requested". */
@Serializable
data class JoinResult(val state: String, val title: String = "", val company: String = "")
