/*
 * Suspends until the flow emits an event with non-null content, skipping nulls and content-less
 * events.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.store.TimelineEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

suspend fun loadPreviewFirstWithContent(flow: Flow<TimelineEvent?>): TimelineEvent? =
    flow.first { timelineEvent -> timelineEvent?.content != null }
