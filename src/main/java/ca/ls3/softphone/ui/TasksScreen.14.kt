package ca.ls3.softphone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.TaskRow

// The body of the task dialog: title, notes, due date and list fields, the
// action error and the cancel and save buttons.
@Composable
private fun ColumnScope.TaskDialogContent(
    row: TaskRow?,
    c: SoftphoneColors,
    first: FocusRequester,
    badDate: Boolean,
    today: String,
    choices: List<*>,
    tasks: TaskState,
    titleState: MutableState<String>,
    triedState: MutableState<Boolean>,
    notesState: MutableState<String>,
    dueState: MutableState<String>,
    onClose: () -> Unit,
    saving: Boolean,
    dueChips: @Composable FlowRowScope.() -> Unit,
    listChips: @Composable FlowRowScope.() -> Unit,
    onSave: () -> Unit
) {
    // A null row means a new task is being created. Otherwise an existing task is being edited.
    // The save label below relies on the same test.
    Text(
        if (row == null) "New task" else "Edit task",
        color = c.text,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = sans
    )
    Spacer(Modifier.height(14.dp))
    Field(
        titleState.value,
        { titleState.value = it },
        "What needs doing",
        c,
        // Only complain about a missing title once a save has been tried.
        if (triedState.value && titleState.value.isBlank()) "Give it a title" else null,
        focus = first
    )
    Spacer(Modifier.height(10.dp))
    Field(notesState.value, { notesState.value = it }, "Notes", c, lines = 3)
    Spacer(Modifier.height(14.dp))
    Text("Due", color = c.muted, fontSize = 12.sp, fontFamily = sans)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), content = dueChips)
    // The hint quotes today as a sample date. Whether the hint shows depends only on badDate.
    Field(
        dueState.value,
        { dueState.value = it },
        "YYYY-MM-DD",
        c,
        if (badDate) "Use a date like $today" else null
    )
    // With no list choices, the List heading and its chips are left out entirely, so listChips is
    // never composed.
    if (choices.isNotEmpty()) {
        Spacer(Modifier.height(14.dp))
        Text("List", color = c.muted, fontSize = 12.sp, fontFamily = sans)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), content = listChips)
    }
    // The error from the last task action shows above the buttons. Nothing is drawn when there is
    // none.
    tasks.actionError?.let {
        Text(
            it,
            Modifier.padding(top = 12.dp),
            color = c.danger,
            fontSize = 12.sp,
            fontFamily = sans
        )
    }
    Spacer(Modifier.height(18.dp))
    // Modifier.align comes from ColumnScope, which is why this function extends it. It pushes the
    // buttons to the end edge.
    Row(
        modifier = Modifier.align(Alignment.End),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Button("Cancel", c.surface, c.text, onClick = onClose)
        // While saving, the label says whether the task is being added or updated.
        val label = if (!saving) "Save" else if (row == null) "Adding\u2026" else "Saving\u2026"
        Button(label, c.fill, c.onFill, onClick = onSave)
    }
}

// Search field callback of the give dialog.
private fun onGiveSearchChange(searchState: MutableState<String>, value: String) {
    // Stores the text exactly as typed, without trimming.
    searchState.value = value
}
