package ca.ls3.softphone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.ListRef

// Header row of the task list: the total count, and in wide layouts the filter chips and overdue count.
@Composable private fun RowsHeader(tasks: TaskState, c: SoftphoneColors, ui: TasksUi, wide: Boolean) = Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = if (wide) 0.dp else 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
    // weight(1f) pushes any chips to the right end.
    Text("ALL TASKS · ${tasks.shownTasks.size}", Modifier.weight(1f), color = c.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = sans, letterSpacing = 1.sp)
    if (wide) {
        // Everyone and Mine chips appear only when the selection is a ListRef.List.
        if (tasks.selected is ListRef.List) { rowsHeaderChip(ui, c, "Everyone", Filter.Everyone); rowsHeaderChip(ui, c, "Mine", Filter.Mine) }
        val late = tasks.shownTasks.count { overdue(tasks, it) }
        // The Overdue chip also stays visible when the count is 0 while the Overdue filter is
        // active, so that selected chip never disappears from the header.
        if (late > 0 || ui.filter == Filter.Overdue) rowsHeaderChip(ui, c, "Overdue · $late", Filter.Overdue)
    }
}
