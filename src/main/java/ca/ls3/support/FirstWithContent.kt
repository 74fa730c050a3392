package ca.ls3.support

import kotlinx.coroutines.flow.first

// Returns the first timeline event of the flow that has content.
internal class FirstWithContent(private val flow: kotlinx.coroutines.flow.Flow<de.connect2x.trixnity.client.store.TimelineEvent>) {
    suspend operator fun invoke(): de.connect2x.trixnity.client.store.TimelineEvent {
        val predicate = HasContentPredicate()
        // Suspends until a match arrives, and throws NoSuchElementException if the flow ends
        // without one.
        return flow.first { predicate(it) }
    }
}
