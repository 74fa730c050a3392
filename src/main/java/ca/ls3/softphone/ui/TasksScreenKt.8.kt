package ca.ls3.softphone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.ListRef
import ca.ls3.softphone.core.TaskAction
import ca.ls3.softphone.core.TaskRow

/** Content of the task list: today's section, then the selected list's header and rows, then the footer. */
private fun LazyListScope.tasksList(tasks: TaskState, rows: List<TaskRow>, state: AppState, ui: TasksUi, c: SoftphoneColors) {
    if (hasLists(tasks)) item { TodaySection(state, tasks, ui, wide = false) }
    // When Today is selected, only the today section shows; header and rows are skipped.
    if (tasks.selected != ListRef.Today) {
        item { RowsHeader(tasks, c, ui, wide = false) }
        if (rows.isEmpty()) item { EmptyRows(tasks, c, ui, wide = false) }
        // Rows are keyed by their own key, so a row keeps its item state when the list reorders or
        // rows are inserted above it.
        items(rows, key = { it.key }) { row ->
            TaskRowItem(state, tasks, ui, row)
        }
    }
    item { tasksFooter() }
}

/** Body of the sheet for one task row: its title and the actions available for the row. */
@Composable
private fun ColumnScope.rowSheet(row: TaskRow, c: SoftphoneColors, tasks: TaskState, ui: TasksUi) {
    Text(row.task.title, Modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp), color = c.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = sans, maxLines = 2, overflow = TextOverflow.Ellipsis)
    // Keyed on tasks and row so the action callback is rebuilt whenever either changes.
    ActionItems(c, actionsFor(tasks, row), true, remember(tasks, row) { { a: TaskAction -> act(tasks, ui, row, a) } })
}

/** Body of the lists sheet; picking a list or starting a new one closes the picker. */
@Composable
private fun ColumnScope.listsSheet(tasks: TaskState, c: SoftphoneColors, ui: TasksUi) {
    // The new-list callback is remembered with no keys, so it keeps the first ui it captured.
    ListsPane(tasks, c, remember(tasks) { { sel: ListRef -> tasks.select(sel); ui.picker = false } }, remember { { n: String -> ui.picker = false; ui.newListFor = n } })
}
