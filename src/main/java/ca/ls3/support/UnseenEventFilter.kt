package ca.ls3.support

import de.connect2x.trixnity.client.store.TimelineEvent
import kotlin.jvm.internal.Ref

// Backfill filter: skip events until one already in the index is reached, then flag caughtUp.
internal class UnseenEventFilter(
    private val roomDone: Boolean,
    private val appState: AppState,
    private val caughtUp: Ref.BooleanRef,
) : suspend (TimelineEvent) -> Boolean {
    override suspend operator fun invoke(te: TimelineEvent): Boolean {
        // Only a room marked done can hit a boundary; otherwise every event passes.
        val boundary = roomDone &&
            appState.index.has(te.event.id.full)
        // This filter only ever sets caughtUp to true and never resets it.
        if (boundary) caughtUp.element = true
        return !boundary
    }
}
