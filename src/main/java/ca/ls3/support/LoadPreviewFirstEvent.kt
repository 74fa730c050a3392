/*
 * Suspends until the flow emits a non-null timeline event, then returns that first one.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.store.TimelineEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

suspend fun loadPreviewFirstEvent(flow: Flow<TimelineEvent?>): TimelineEvent? =
    flow.first { timelineEvent -> timelineEvent != null }
