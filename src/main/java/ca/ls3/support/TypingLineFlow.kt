/*
 * Turns a flow of typing user lists into one display line per list, naming at most two users
 * through AppState.nameOf.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.core.model.UserId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TypingLineFlow(
    private val flow: Flow<List<UserId>>,
    private val appState: AppState,
    private val client: MatrixClient,
    private val room: String,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Names are looked up for only the first two ids. For example, three ids produce the
        // generic line without using any looked-up name.
        flow.collect { userIds ->
            val names = userIds.take(2).map { userId -> appState.nameOf(client, room, userId) }
            collector.emit(
                when (userIds.size) {
                    // An empty list still emits, clearing the line instead of skipping it.
                    0 -> ""
                    1 -> "${names[0]} is typing…"
                    2 -> "${names[0]} and ${names[1]} are typing…"
                    else -> "Several people are typing…"
                },
            )
        }
    }
}
