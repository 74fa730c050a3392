/*
 * Trims the title, resolves the list name, then passes change a row-rewriting function and the
 * client edit call.
 */
package ca.ls3.softphone.ui

import ca.ls3.softphone.core.TaskRow

/** Edits [row] to match the form; a blank title changes nothing. */
internal fun TaskState.edit(
    row: TaskRow,
    title: String,
    listId: Int?,
    notes: String?,
    dueOn: String?,
    onDone: () -> Unit,
) {
    val t = title.trim()
    if (t.isEmpty()) return
    // An unchanged list id keeps the row's name; otherwise the name comes from this account's
    // lists, null if absent.
    val list = if (listId == row.task.listId) row.task.listName
    else lists.firstOrNull { it.account == row.account }
        ?.lists?.firstOrNull { it.id == listId }?.name
    change(row,
        { r ->
            r.copy(task = r.task.copy(
                title = t,
                notes = notes,
                dueOn = dueOn,
                listId = listId,
                listName = list,
            ))
        },
        onDone = onDone) { c -> c.edit(row.task.id, t, notes, dueOn, listId) }
}
