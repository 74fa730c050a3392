package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.room.TimelineEventAggregation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each reaction aggregation of a message to a list of [Reacted] entries:
 * empty reactions are dropped, the current user is listed first as "You",
 * and entries are ordered by descending count, then by key.
 */
internal class ReactionsFlow(
    private val source: Flow<TimelineEventAggregation.Reaction>,
    private val client: MatrixClient,
    private val state: AppState,
    private val room: String,
) : Flow<List<Reacted>> {
    override suspend fun collect(collector: FlowCollector<List<Reacted>>) {
        source.collect { agg ->
            val out = agg.reactions
                .filterValues { it.isNotEmpty() }
                .map { (key, evs) ->
                    val senders = evs.map { it.event.sender }.distinct()
                    val mine = evs.filter { it.event.sender == client.userId }.map { it.event.id }
                    // False sorts before true, so the current user comes first; the stable sort
                    // keeps everyone else in order of first reaction.
                    val names = senders.sortedBy { it != client.userId }
                        .map { if (it == client.userId) "You" else state.nameOf(client, room, it) }
                    // Count is the number of distinct senders, not of reaction events, so repeated
                    // reactions by one user count once.
                    Reacted(key, senders.size, mine, names)
                }
                .sortedWith(compareBy({ -it.count }, { it.key }))
            // An aggregation with no non-empty reactions still emits an empty list.
            collector.emit(out)
        }
    }
}
