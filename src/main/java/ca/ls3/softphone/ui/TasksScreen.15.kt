package ca.ls3.softphone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.TaskPerson
import ca.ls3.softphone.core.TaskRow

@Composable
private fun ColumnScope.giveDialogContent(
    c: SoftphoneColors,
    row: TaskRow,
    people: List<TaskPerson>?,
    searching: Boolean,
    first: FocusRequester,
    search: MutableState<String>,
    tasks: TaskState,
    onClose: () -> Unit,
) {
    Text("Give to\u2026", color = c.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = sans)
    Text(
        row.task.title,
        color = c.muted,
        fontSize = 13.sp,
        fontFamily = sans,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        modifier = Modifier,
    )
    Spacer(Modifier.height(12.dp))
    // A null list means people are still loading. An empty list falls through and shows the
    // "Nobody else" text instead.
    if (people == null) {
        Text("Loading people\u2026", color = c.muted, fontSize = 13.sp, fontFamily = sans)
    } else {
        if (searching) {
            Field(search.value, { search.value = it }, "Search", c, focus = first)
            Spacer(Modifier.height(6.dp))
        }
        // A task with no person filters nobody out. The search is trimmed and ignores case, so a
        // blank search keeps everyone.
        val is_ = row.task.person
        // Everyone but the current assignee whose name matches the search
        val shown = people.filter {
            (is_ == null || it.id != is_.id) && it.name.contains(search.value.trim(), true)
        }
        if (shown.isEmpty()) Text("Nobody else to give it to.", color = c.muted, fontSize = 13.sp, fontFamily = sans)
        for (p in shown) Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable { tasks.give(row, p); onClose() }
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Face(c, p.name, 30)
            Text(p.name, color = c.text, fontSize = 14.sp, fontFamily = sans, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
            p.open?.let { Text("$it open", color = c.muted, fontSize = 12.sp, fontFamily = sans) }
        }
    }
}

private fun onNameChange(name: MutableState<String>, it: String) {
    // Names are capped at 80 characters; a 100-character paste keeps only the first 80.
    name.value = it.take(80)
}

// Creates the list and selects it once it has been made
private fun createNewList(tasks: TaskState, account: String, onClose: () -> Unit, name: MutableState<String>) {
    val n = name.value.trim()
    // The callback may get a null ref, in which case nothing is selected. The dialog closes right
    // away rather than waiting for the list to be made.
    tasks.createList(account, n) { ref -> if (ref != null) tasks.select(ref) }
    onClose()
}
