/*
 * Sends a text message to one room, possibly as a reply and with tagged users, by running a
 * SendTaggedTextBuilderAction inside the client's sendMessage builder.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.room
import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.UserId

class SendTaggedTextLauncher(
    private val client: MatrixClient,
    private val room: RoomId,
    private val answering: String?,
    private val tagged: Map<String, Set<UserId>>,
    private val text: String,
) {
    suspend fun send() {
        // Any exception is caught and dropped, so send() returns normally with no error recorded.
        runCatching {
            val action = SendTaggedTextBuilderAction(answering, tagged, text)
            client.room.sendMessage(room) {
                // with(action) brings the MessageBuilder extension invoke into scope so it runs on
                // this builder.
                with(action) { invoke() }
            }
        }
    }
}
