package ca.ls3.softphone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.ListRef

// Empty state of the task list; draws nothing while loading or after an error.
@Composable
private fun EmptyRows(tasks: TaskState, c: SoftphoneColors, ui: TasksUi, wide: Boolean) {
    if (tasks.loading || tasks.error != null) return
    // The full empty state with a button appears only for Mine with no tasks at all. Other lists,
    // and a Mine list whose tasks exist but show no rows, get a single line of text.
    if (tasks.selected == ListRef.Mine && tasks.tasks.isEmpty()) {
        Column(
            Modifier.fillMaxWidth().padding(top = if (wide) 40.dp else 50.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(44.dp), tint = c.accent)
            Text("No tasks", color = c.text, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = sans)
            Text("Start your day by adding one. It shows on your desk phone too, and the PBX puts it in order.",
                modifier = Modifier.widthIn(max = 360.dp), color = c.muted, fontSize = 13.sp, fontFamily = sans, textAlign = TextAlign.Center)
            // Adds to the 10dp column spacing, so the button sits 14dp below the text.
            Spacer(Modifier.height(4.dp))
            // This only opens the add flow; it does not create a task.
            Button("Add a task", c.fill, c.onFill, onClick = { ui.adding = true })
        }
    } else {
        // The filter message is checked first, but only in the wide layout; a narrow layout
        // ignores ui.filter and falls through to the list-based wording.
        Text(
            if (wide && ui.filter != Filter.Everyone) "Nothing here with this filter."
            else if (tasks.selected == ListRef.Given) "Nobody has given you a task."
            else "Nothing in this list yet.",
            Modifier.padding(start = 4.dp, top = 10.dp, bottom = 10.dp), color = c.muted, fontSize = 13.sp, fontFamily = sans)
    }
}
