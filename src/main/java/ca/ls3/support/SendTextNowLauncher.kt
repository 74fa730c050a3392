package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.core.model.EventId
import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.events.m.RelatesTo
import de.connect2x.trixnity.core.model.events.m.room.RoomMessageEventContent

/**
 * Sends the message at once through the room API, as a reply when an event
 * is being answered. On failure the text goes back into the draft.
 */
class SendTextNowLauncher(
    private val client: MatrixClient,
    private val room: RoomId,
    private val text: String,
    private val answering: String?,
    private val state: AppState,
) {
    suspend fun send() {
        runCatching {
            // A null answering gives a null relatesTo, which sends a plain message.
            val reply = answering?.let { RelatesTo.Reply(RelatesTo.ReplyTo(EventId(it))) }
            val content = RoomMessageEventContent.TextBased.Text(body = text, relatesTo = reply)
            // getOrThrow turns a failed Result into an exception, so onFailure runs; otherwise a
            // failed send would go unnoticed.
            client.api.room.sendMessageEvent(room, content).getOrThrow()
        }.onFailure {
            state.sendError = "The message did not go out. Try again."
            // The text goes back into the draft so the user can resend it.
            state.draft = text
        }
    }
}
