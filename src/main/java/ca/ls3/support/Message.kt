/*
 * Holds one chat message as an immutable data class whose generated equals and copy cover every
 * constructor field, including the defaulted ones.
 */
package ca.ls3.support

import de.connect2x.trixnity.core.model.UserId

/**
 * Only the first eight fields are required; the rest default to null, an empty list or false.
 */
data class Message(
    val id: String,
    val sender: UserId,
    val senderName: String,
    val text: String,
    val time: Long,
    val mine: Boolean,
    val pending: Boolean,
    val problem: Boolean,
    val attachment: Attachment? = null,
    val mentionNames: List<String> = emptyList(),
    val mentionsMe: Boolean = false,
    val replyTo: String? = null,
    val failed: Boolean = false,
    val edited: Boolean = false,
    val choices: List<Choice> = emptyList(),
    val call: CallInfo? = null
)
