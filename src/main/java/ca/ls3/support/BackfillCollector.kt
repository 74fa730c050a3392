package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.store.TimelineEvent
import kotlinx.coroutines.flow.FlowCollector

// Backfill collector: index each backfilled event, then every 50 events pause and re-run the live search.
internal class BackfillCollector(
    private val appState: AppState,
    private val client: MatrixClient,
    private val n: kotlin.jvm.internal.Ref.IntRef,
) : FlowCollector<TimelineEvent> {
    override suspend fun emit(value: TimelineEvent) {
        appState.indexEvent(
            client, value.event.roomId, value,
        )
        // The count lives in the shared ref, so it carries across every collector given the same
        // ref.
        n.element++
        if (n.element % 50 == 0) {
            // At n = 50, 100, 150, … wait 150 ms, then refresh results if the query is not blank.
            kotlinx.coroutines.delay(150)
            if (appState.query.isNotBlank()) appState.search(appState.query)
        }
    }
}
