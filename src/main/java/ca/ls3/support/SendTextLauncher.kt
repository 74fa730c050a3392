/*
 * Sends a plain text message to one room through the client's sendMessage builder, and stores a
 * retry prompt in the shared AppState if that call throws.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.room
import de.connect2x.trixnity.core.model.RoomId

class SendTextLauncher(
    private val client: MatrixClient,
    private val room: RoomId,
    private val text: String,
    private val state: AppState,
) {
    suspend fun send() {
        runCatching {
            val action = SendTextBuilderAction(text)
            client.room.sendMessage(room) {
                // with(action) puts the builder extension in scope so that invoke runs against
                // this MessageBuilder.
                with(action) { invoke() }
            }
        }.onFailure {
            state.sendError = "The message did not go out. Try again."
        }
    }
}
