package ca.ls3.softphone.ui

import ca.ls3.softphone.core.ChatHttpError
import ca.ls3.softphone.core.ListRef
import ca.ls3.softphone.core.TaskClient
import kotlinx.coroutines.async

// A read task's answer: the account's own task list, the named one unless the label is
// a basic account, and the chosen list when it belongs to this account. When the own
// read finds the server unreachable (status 0), the other reads are not awaited.
private suspend fun TaskState.readAnswer(
    basic: Set<String>,
    label: String,
    sel: ListRef.List?,
    reader: TaskClient,
): TaskState.Read {
    // All reads start before any is awaited, so they run side by side.
    val own = calls.async { taskStateRefreshOwn(reader) }
    val named = if (label in basic) null else calls.async { taskStateRefreshNamed(reader) }
    // A null selection never matches the label, so no chosen list is read.
    val shown = if (sel?.account != label) {
        null
    } else {
        // runCatching keeps a failed list read as a value in the answer instead of throwing here.
        calls.async { runCatching { reader.list(sel.id) } }
    }
    val first = own.await()
    val unreachable = (first.exceptionOrNull() as? ChatHttpError)?.status == 0
    return TaskState.Read(
        label,
        first,
        if (unreachable) null else named?.await(),
        if (unreachable) null else shown?.await(),
    )
}
