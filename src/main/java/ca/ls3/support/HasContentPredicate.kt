package ca.ls3.support

import de.connect2x.trixnity.client.store.TimelineEvent

// Predicate: does this timeline event have content?
internal class HasContentPredicate {
    /**
     * True for any non-null content; only a null content counts as empty.
     */
    operator suspend fun invoke(it: TimelineEvent): Boolean {
        return it.content != null
    }
}
