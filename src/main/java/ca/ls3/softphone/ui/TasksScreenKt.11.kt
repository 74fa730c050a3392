package ca.ls3.softphone.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ca.ls3.softphone.core.ListRef
import ca.ls3.softphone.core.TaskRow

@Composable
private fun FlowRowScope.dateChoices(c: SoftphoneColors, today: String, due: MutableState<String>) {
    val blank = due.value.isBlank()
    Choice(c, "No date", blank, remember { { due.value = "" } })
    // Keyed on today so the handler picks up a new date when today changes.
    val onToday = remember(today) { { due.value = today } }
    Choice(c, "Today", due.value == today, onToday)
    val d = plusDays(today, 1)
    val onTomorrow = remember(d) { { due.value = d } }
    Choice(c, "Tomorrow", due.value == d, onTomorrow)
    val d1 = plusDays(today, 7)
    val onNextWeek = remember(d1) { { due.value = d1 } }
    Choice(c, "Next week", due.value == d1, onNextWeek)
}

@Composable
private fun FlowRowScope.listChoices(
    c: SoftphoneColors,
    choices: List<Pair<ListRef.List, String>>,
    list: MutableState<ListRef.List?>
) {
    Choice(c, "No list", list.value == null, remember { { list.value = null } })
    for ((ref, name) in choices) {
        val onClick = remember(ref) { { list.value = ref } }
        Choice(c, name, list.value == ref, onClick)
    }
}

private fun saveTask(
    badDate: Boolean,
    saving: Boolean,
    row: TaskRow?,
    tasks: TaskState,
    choices: List<Pair<ListRef.List, String>>,
    tried: MutableState<Boolean>,
    title: MutableState<String>,
    notes: MutableState<String>,
    due: MutableState<String>,
    list: MutableState<ListRef.List?>,
    closeIfStillOpen: () -> Unit
) {
    // Set before the checks so validation errors show even when the save is refused.
    tried.value = true
    // Nothing is sent while saving is true, so repeated taps cannot start a second add or edit.
    if (!title.value.isBlank() && !badDate && !saving) {
        // Blank or whitespace-only notes and dates are sent as null, not as empty strings.
        val n: String? = notes.value.trim().takeIf { it.isNotBlank() }
        val d: String? = due.value.trim().takeIf { it.isNotBlank() }
        if (row == null) {
            tasks.add(title.value.trim(), n, d, list.value) {
                closeIfStillOpen()
            }
        } else {
            val s = title.value
            // Without list choices the task keeps the list it already had
            val listId: Int? = if (choices.isEmpty()) {
                row.task.listId
            } else {
                // With list choices shown, picking "No list" sends null and clears the task's
                // list.
                list.value?.id
            }
            tasks.edit(row, s, n, d, listId) {
                closeIfStillOpen()
            }
        }
    }
}
