/*
 * Runs one queued row write on io after the row's earlier write, rolls the board back and reports
 * a reason when it fails, and always ends by releasing its in-flight slot and refreshing.
 */
package ca.ls3.softphone.ui

import ca.ls3.softphone.core.ChatHttpError
import ca.ls3.softphone.core.TaskClient
import ca.ls3.softphone.core.TaskRow
import ca.ls3.softphone.core.serverReason
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun TaskState.sendRow(
    earlier: Job?,
    key: String,
    row: TaskRow,
    writer: TaskClient,
    before: List<TaskRow>,
    refusedText: String?,
    self: Ref.ObjectRef<Job?>,
    onDone: () -> Unit,
    call: (TaskClient) -> Unit,
) {
    // Wait for the row's earlier write so writes reach the server in order.
    earlier?.join()
    try {
        withContext(io) { call(writer) }
        onDone()
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as a failed write.
        throw e
    } catch (e: Throwable) {
        // Rollback happens only while this writer is still the account's client.
        if (clients[row.account] === writer) {
            board = when {
                before.isEmpty() -> board.begin(key) { null }

                else -> board.undo(key, before)
            }
        }
        // A 422 answer shows the caller's refusal text when one was given.
        val reason = serverReason(e) ?: if (refusedText != null && e is ChatHttpError && e.status == 422) {
            refusedText
        } else {
            explain(e)
        }
        failed(reason)
    } finally {
        val current = inflight[key]
        val job = self.element
            ?: throw UninitializedPropertyAccessException("lateinit property self has not been initialized")
        // A later write for the same key may have replaced this job, and then its slot is left
        // alone.
        if (current === job) {
            if (clients[row.account] === writer) {
                inflight.remove(key)
                board = board.done(key)
            }
        }
        // This runs on success, failure and cancellation alike.
        refresh()
    }
}
