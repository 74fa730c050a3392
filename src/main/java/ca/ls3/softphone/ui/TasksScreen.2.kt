package ca.ls3.softphone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.ls3.softphone.core.ListRef
import ca.ls3.softphone.core.TaskAction
import ca.ls3.softphone.core.TaskRow
import ca.ls3.softphone.core.dueLabel
import ca.ls3.softphone.core.givenToMe
import ca.ls3.softphone.core.taskActions

private fun hasLists(tasks: TaskState): Boolean = tasks.lists.isNotEmpty()

/** What this task's menu offers right now. */
private fun actionsFor(tasks: TaskState, row: TaskRow): List<TaskAction> =
    taskActions(
        row = row,
        canAct = tasks.canAct(row),
        pinnedToday = pinnedToday(tasks, row),
        canPin = tasks.canPin(),
    )

/**
 * Pinned counts only when the pin date equals today for the row's account, so an older pin reads
 * as not pinned.
 */
private fun pinnedToday(tasks: TaskState, row: TaskRow): Boolean =
    row.task.pinnedOn == tasks.todayFor(row.account)

/** Is this task past due? */
private fun overdue(tasks: TaskState, row: TaskRow): Boolean =
    dueLabel(row.task.dueOn, tasks.todayFor(row.account))?.overdue ?: false

/**
 * Apply the filter chips. "Everyone" is every shown task; "mine" keeps what is
 * yours; "overdue" keeps what is past due.
 */
private fun filtered(tasks: TaskState, filter: Filter): List<TaskRow> =
    tasks.shownTasks.filter { row ->
        when (filter) {
            Filter.Everyone -> true
            Filter.Mine -> row.task.mine
            // A task with no due date gives no label and is never overdue.
            Filter.Overdue -> overdue(tasks, row)
        }
    }

/**
 * Route one menu item to what actually does it: giving, editing and deleting
 * open their dialog through [TasksUi]; the rest call [TaskState] directly.
 * "Today is full" does nothing.
 */
private fun act(tasks: TaskState, ui: TasksUi, row: TaskRow, action: TaskAction) {
    // The menu closes for every action, including TodayFull, which does nothing else.
    ui.closeMenu()
    when (action) {
        TaskAction.Prioritize -> tasks.pin(row)
        TaskAction.TakeOffToday -> tasks.unpin(row)
        // Listed so the when covers every action; picking it only closes the menu.
        TaskAction.TodayFull -> Unit
        TaskAction.GiveTo -> ui.setGive(row)
        TaskAction.Snooze -> tasks.snooze(row)
        TaskAction.Edit -> ui.setEdit(row)
        TaskAction.Delete -> ui.setDelete(row)
    }
}

/** The name of a selected concrete list, or a plain fallback. */
private fun listName(tasks: TaskState, ref: ListRef.List): String =
    tasks.lists.firstOrNull { it.account == ref.account }
        ?.lists?.firstOrNull { it.id == ref.id }?.name
        ?: "List"

/**
 * A selected list that no longer appears in tasks.lists falls back to "List".
 */
private fun titleOf(tasks: TaskState): String = when (val s = tasks.selected) {
    ListRef.Today -> "Today"
    ListRef.Mine -> "My tasks"
    ListRef.Given -> "Given to me"
    is ListRef.List -> listName(tasks, s)
}

/**
 * Takes the first letter of at most two words, skipping empty pieces from repeated spaces. "Ada
 * Lovelace King" gives "AL", and a blank name gives "?".
 */
private fun initials(name: String): String =
    name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }.ifEmpty { "?" }

/** Who a task belongs to: you, the named person, or someone. */
private fun whoOf(row: TaskRow): String {
    // Your own tasks read "You" even when a person is attached.
    if (row.task.mine) return "You"
    val who = row.task.person?.name
    return if (who.isNullOrBlank()) "Someone" else who
}

/** The person's name, when there is one. */
private fun faceOf(row: TaskRow): String? = row.task.person?.name?.ifBlank { null }

@Composable
private fun Notes(tasks: TaskState, c: SoftphoneColors) {
    // A rejected action takes the slot a load error would.
    val actionError = tasks.actionError ?: tasks.error
    // Only one error shows, but warnings still appear below it.
    if (actionError != null) {
        Text(actionError, color = c.danger, fontSize = 12.sp, fontFamily = sans, modifier = Modifier.padding(bottom = 8.dp))
    }
    tasks.warnings?.let {
        Text(it, color = c.muted, fontSize = 11.sp, fontFamily = sans, modifier = Modifier.padding(bottom = 8.dp))
    }
}

@Composable
private fun SignInHint(c: SoftphoneColors) {
    Text(
        "Sign in to a company and your task list will appear here.",
        color = c.muted, fontSize = 13.sp, fontFamily = sans, modifier = Modifier.padding(top = 8.dp),
    )
}

@Composable
private fun ListsPane(
    tasks: TaskState,
    c: SoftphoneColors,
    onPick: (ListRef) -> Unit,
    onNewList: (String) -> Unit,
) {
    // "Today" and "Given to me" only show once there are lists.
    if (hasLists(tasks)) listsPaneEntry(onPick, tasks, c, "Today", count = tasks.today.size, ref = ListRef.Today)
    // Counts every task in tasks.tasks, not the filtered view. This entry shows even when there
    // are no lists.
    listsPaneEntry(onPick, tasks, c, "My tasks", count = tasks.tasks.size, ref = ListRef.Mine)
    if (hasLists(tasks)) listsPaneEntry(onPick, tasks, c, "Given to me", count = givenToMe(tasks.tasks).size, ref = ListRef.Given)

    for (co in tasks.lists) {
        Text(
            co.company.uppercase(),
            color = c.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            fontFamily = sans, letterSpacing = 1.sp,
            modifier = Modifier.padding(start = 8.dp, top = 14.dp, bottom = 4.dp),
        )
        for (list in co.lists) listsPaneEntry(onPick, tasks, c, list.name, count = list.open, ref = ListRef.List(co.account, list.id))
        // "+ New list" at the end of each company's group.
        listsPaneEntry(onPick, tasks, c, "+ New list") { onNewList(co.account) }
    }
}

/** One row in the lists pane: an icon for the smart views, the name, and an optional count. */
@Composable
private fun listsPaneEntry(
    onPick: (ListRef) -> Unit,
    tasks: TaskState,
    c: SoftphoneColors,
    name: String,
    count: Int? = null,
    ref: ListRef? = null,
    onClick: (() -> Unit)? = null,
) {
    // Only an entry with a ref can be highlighted, so "+ New list" never is. Its click handler
    // also takes precedence over onPick.
    val selected = ref != null && ref == tasks.selected
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp)
            .background(if (selected) c.panel else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable { if (onClick != null) onClick() else ref?.let { onPick(it) } }
            .padding(vertical = 10.dp, horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The smart views get icons; the company rows don't, they're structure.
        when (ref) {
            // These tile colors are fixed and do not follow the theme palette.
            ListRef.Today -> TileGlyph("T", Color(0xFF2FA8A1))
            ListRef.Mine -> TileGlyph("☑", Color(0xFF5B7CFF))
            ListRef.Given -> TileGlyph("➤", Color(0xFF8B6CFF))
            else -> Spacer(Modifier.width(22.dp))
        }
        Text(
            name,
            color = if (selected) c.text else c.muted,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = sans,
            modifier = Modifier.padding(start = 10.dp).weight(1f),
        )
        // A null count hides the number, but zero still shows "0".
        if (count != null) Text("$count", color = c.muted, fontSize = 12.sp, fontFamily = sans)
    }
}
