/*
 * Picks a client, runs the write on io while the shared adding flag blocks overlapping calls, then
 * calls onDone and refresh; other failures go to failed.
 */
package ca.ls3.softphone.ui

import ca.ls3.softphone.core.ListRef
import ca.ls3.softphone.core.TaskClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

/** Adds a task to [list], or without one through the preferred (else the first) account. */
internal suspend fun TaskState.add(
    list: ListRef.List?,
    title: String,
    onDone: () -> Unit,
    notes: String? = null,
    dueOn: String? = null,
) {
    // With no client for the given account, or no clients at all, nothing happens.
    val writer = (if (list != null) clients[list.account]
    else clients[preferred] ?: clients.values.firstOrNull()) ?: return
    if (title.isBlank() || adding) return
    adding = true
    actionError = null
    try {
        withContext(io) { taskStateAddWrite(writer, title, notes, dueOn, list) }
        onDone()
        refresh()
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as a failure.
        throw e
    } catch (e: Throwable) {
        failed(explain(e))
    } finally {
        adding = false
    }
}
