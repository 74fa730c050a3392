package ca.ls3.softphone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.ListRef
import ca.ls3.softphone.core.TaskAction
import ca.ls3.softphone.core.TaskRow
import ca.ls3.softphone.core.canTick
import ca.ls3.softphone.core.dueLabel

// One task row: tick box, title and details, due date, assignee face and the row menu.
@Composable
private fun TaskLine(
    state: AppState, tasks: TaskState, ui: TasksUi, row: TaskRow, wide: Boolean,
) {
    val c = state.colors
    val task = row.task
    val actions = actionsFor(tasks, row)
    // Today is taken per account, so the same due date can read differently for rows from
    // different accounts.
    val due = dueLabel(task.dueOn, tasks.todayFor(row.account))
    // The menu is open for this row only while ui.menuOwner equals this exact string.
    val owner = "row:" + row.key
    val open = ui.menuOwner == owner
    // Busy rows are dimmed; the row with its menu open is highlighted and outlined.
    val rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = if (wide) 50.dp else 54.dp)
        .alpha(if (tasks.isBusy(row)) 0.55f else 1f)
        .clip(RoundedCornerShape(12.dp))
        .background(if (open) c.surface else c.background)
        .then(if (open) Modifier.border(1.dp, c.borderSoft, RoundedCornerShape(12.dp)) else Modifier)
    // Opening the row goes to the editor when editing is one of its actions.
    val onOpen = remember(actions, ui, row) { { if (actions.contains(TaskAction.Edit)) ui.setEdit(row) } }
    // The toggle's value is always false, so a tap always reports checked = true; the box never
    // shows a ticked state here.
    val onToggle = remember(tasks, row, ui) { { checked: Boolean -> taskLineToggle(tasks, row, ui, checked) } }
    val onSemantics: SemanticsPropertyReceiver.() -> Unit =
        remember(task) { { taskLineSemantics(task, this) } }
    val tickable = canTick(row)
    val tickModifier = if (tickable) {
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .toggleable(value = false, role = Role.Checkbox, onValueChange = onToggle)
            .semantics(mergeDescendants = false, properties = onSemantics)
    } else {
        // Rows that cannot be ticked get no toggle and no checkbox semantics, but keep the empty
        // 44dp box so titles stay aligned.
        Modifier
    }
    // The outer Box lets the menu popup sit over the row.
    Box {
        Row(
            Modifier
                .then(rowModifier)
                .opensMenu(ui, owner, row, actions.isNotEmpty(), onOpen)
                .padding(start = 0.dp, end = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 44dp touch target around the tick box.
            Box(
                Modifier.size(44.dp).then(tickModifier),
                contentAlignment = Alignment.Center,
            ) {
                // Only rows that can be ticked show a tick box.
                if (tickable) {
                    Box(
                        Modifier
                            .size(if (wide) 18.dp else 20.dp)
                            .border(2.dp, c.muted, RoundedCornerShape(5.dp)),
                    )
                }
            }
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    task.title,
                    color = c.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = sans,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Wide rows show list name (hidden while a single list is selected), giver, first
                // note line if not blank, and account; empty parts are dropped. Narrow rows always
                // show assignee and due text.
                val sub = if (wide) listOfNotNull(
                task.listName?.takeIf { tasks.selected !is ListRef.List },
                task.givenBy?.let { "Given by $it" },
                task.notes?.lineSequence()?.firstOrNull()?.takeIf(String::isNotBlank),
                row.account.takeIf {
                    // The account is shown only when there is no list name and more than one
                    // account is active.
                    task.listName == null && state.activeAccounts.size > 1
                },
            ) else listOf(whoOf(row), due?.text ?: "No date")
                // Only the wide list can come out empty; then the second line is left out.
                if (sub.isNotEmpty()) {
                    Text(
                        sub.joinToString(" · "),
                        color = c.muted,
                        fontSize = 12.sp,
                        fontFamily = sans,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            if (wide) {
                // A fixed width with empty text when undated keeps the due column aligned across
                // rows.
                Text(
                    due?.text.orEmpty(),
                    Modifier.width(72.dp),
                    color = if (due?.urgent == true) c.notice else c.muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = sans,
                    textAlign = TextAlign.End,
                )
                Spacer(Modifier.width(6.dp))
                Row(
                    Modifier.width(120.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val face = faceOf(row)
                    // A same-size spacer stands in for a missing face so names line up.
                    if (face != null) Face(c, face, 24) else Spacer(Modifier.width(24.dp))
                    Text(
                        whoOf(row),
                        color = c.onAvatar,
                        fontSize = 13.sp,
                        fontFamily = sans,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            } else if (due?.urgent == true) {
                // Narrow rows have no due column, so an urgent due date shows as a dot.
                Box(Modifier.size(8.dp).background(c.notice, CircleShape))
            }
        }
        // The popup is drawn only in the wide layout, and only for the row that owns the menu.
        if (wide && open) MenuPopup(c, tasks, ui, row, actions)
    }
}
