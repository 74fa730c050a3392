package ca.ls3.softphone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.ListRef
import ca.ls3.softphone.core.TaskRow
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Accepted shape of a typed due date: yyyy-MM-dd. */
private val DATE = Regex("""\d{4}-\d{2}-\d{2}""")

@Composable
private fun TaskDialog(state: AppState, tasks: TaskState, row: TaskRow?, onClose: () -> Unit) {
    val c = state.colors
    // These are seeded once when the dialog is composed. Later changes to row do not refill them
    // while the dialog stays open.
    val title = remember { mutableStateOf(row?.task?.title ?: "") }
    val notes = remember { mutableStateOf(row?.task?.notes ?: "") }
    val due = remember { mutableStateOf(row?.task?.dueOn ?: "") }
    // One picker across companies when adding; scoped to the row's account when editing.
    val choices = tasks.lists
        .filter { row == null || it.account == row.account }
        .flatMap { co ->
            co.lists.map { list ->
                ListRef.List(co.account, list.id) to
                    ((if (row == null && tasks.lists.size > 1) "${co.company} · " else "") + list.name)
            }
        }
    val list = remember {
        // When editing, this is the task's own list, or null if it has none. When adding, it
        // starts from the current selection only if that is a ListRef.List. Any other selection
        // leaves it null and keeps Add disabled.
        mutableStateOf(if (row != null) row.task.listId?.let { ListRef.List(row.account, it) } else tasks.selected as? ListRef.List)
    }
    // Today is today where the user is acting: the editing row's account, else the
    // chosen list's account, otherwise the account calls are made from.
    val account = row?.account ?: list.value?.account ?: state.callingAs
    val today = tasks.todayFor(account)
    // Only the yyyy-MM-dd shape is checked, and a blank field is never an error.
    val badDate = due.value.isNotBlank() && !DATE.matches(due.value.trim())
    val tried = remember { mutableStateOf(false) }
    val first = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // An error left over from an earlier action does not belong to this dialog.
        tasks.clearActionError()
    }
    val saving = if (row == null) tasks.adding else tasks.isBusy(row)
    // Becomes false once the dialog leaves composition, so a late save callback
    // does not close a dialog that is already gone.
    val alive = remember { mutableStateOf(true) }
    DisposableEffect(Unit) { onDispose { alive.value = false } }
    val closeIfStillOpen: () -> Unit = { if (alive.value) onClose() }
    Dialog(c, onClose, first) {
        TextField(
            value = title.value, onValueChange = { title.value = it },
            placeholder = { Text("To-do") }, singleLine = true,
            enabled = !saving, isError = tried.value && title.value.trim().isEmpty(),
            modifier = Modifier.fillMaxWidth().focusRequester(first)
        )
        TextField(
            value = notes.value, onValueChange = { notes.value = it },
            placeholder = { Text("Notes") }, enabled = !saving,
            modifier = Modifier.fillMaxWidth()
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TextField(
                value = due.value, onValueChange = { due.value = it },
                placeholder = { Text("Due date") },
                isError = badDate, singleLine = true, enabled = !saving,
                modifier = Modifier.weight(1f)
            )
            SoftButton("Today", c, enabled = !saving) { due.value = today }
            // LocalDate.parse needs today in ISO yyyy-MM-dd form. For example, 2026-04-30 gives
            // 2026-05-01 across the month end.
            SoftButton("Tomorrow", c, enabled = !saving) { due.value = LocalDate.parse(today).plusDays(1).toString() }
            if (due.value.isNotBlank()) {
                SoftButton("Clear", c, enabled = !saving) { due.value = "" }
            }
        }
        Text(
            when {
                badDate -> "Not a date — clear it, or write one: 2026-04-22"
                due.value.isBlank() -> "No due date — it lands in Later"
                else -> when (due.value.trim()) {
                    // The trimmed input is compared as text with today's ISO string, so "
                    // 2026-04-22" still reads as Today.
                    today -> "Today"
                    LocalDate.parse(today).plusDays(1).toString() -> "Tomorrow"
                    else -> LocalDate.parse(due.value.trim())
                        .format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy"))
                }
            },
            color = if (badDate) c.warn else c.muted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp)
        )
        if (row == null) {
            Text(
                "To", color = c.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)
            )
            // Each choice is keyed by account + "/" + listId, so lists with the same id in
            // different accounts stay distinct.
            RadioRow(
                choices, list.value, { l -> l.account + "/" + l.id }, c, enabled = !saving
            ) { list.value = it }
        }
        if (tasks.actionError != null) {
            Text(tasks.actionError!!, color = c.danger, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
        }
        Row(Modifier.fillMaxWidth()) {
            Spacer(Modifier.weight(1f))
            SoftButton("Cancel", c) { onClose() }
            SoftButton(
                if (saving) "Saving…" else if (row == null) "Add" else "Save",
                c,
                primary = true,
                enabled = !saving && (row != null || list.value != null)
            ) {
                // This is set before the check, so the empty-title error only shows after a save
                // attempt.
                tried.value = true
                if (title.value.trim().isNotEmpty()) {
                    // The untrimmed title is passed on. Trimming is used only to reject blank
                    // titles.
                    if (row == null) tasks.add(list.value!!, title.value, notes.value, due.value, closeIfStillOpen)
                    else tasks.updateTitle(row, title.value, notes.value, due.value, closeIfStillOpen)
                }
            }
        }
    }
}
