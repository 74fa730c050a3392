/*
 * Draws the tasks screen in Compose: two panes (lists on the left, header, today cards and rows on
 * the right) when wide, and one scrolling column with a list pill and bottom sheets when narrow.
 * All task data and commands go through the TaskState in AppState. TasksUi holds the screen's own
 * state: the open menu, dialog or sheet, the active filter, and the row offered for undo. Effects
 * at the top of TasksScreen sync and refresh on account changes, poll while the window is shown,
 * re-check the day each minute and time out the undo bar. A picked menu action goes through act,
 * which either calls TaskState or sets a TasksUi field that the dialogs drawn last in TasksScreen
 * read.
 */
package ca.ls3.softphone.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import ca.ls3.softphone.core.ListRef
import ca.ls3.softphone.core.PhoneTask
import ca.ls3.softphone.core.TaskAction
import ca.ls3.softphone.core.TaskPerson
import ca.ls3.softphone.core.TaskRow
import ca.ls3.softphone.core.canTick
import ca.ls3.softphone.core.dueLabel
import ca.ls3.softphone.core.epochDay
import ca.ls3.softphone.core.givenToMe
import ca.ls3.softphone.core.localDateOf
import ca.ls3.softphone.core.taskActions
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ca.ls3.softphone.ui.select as selectList

/**
 * Checks shape only: four digits, a dash, two digits, a dash, two digits. TaskDialog calls matches
 * on the trimmed due text, so the whole string must fit. A trailing word fails, but a month of 99
 * still passes.
 */
private val DATE = Regex("\\d{4}-\\d{2}-\\d{2}")

/**
 * Screen entry point. wide chooses between the two-pane and the single-column layout. The early
 * return for a null TaskState happens before any remember or effect, so everything below can use
 * tasks as non-null, including inside the effect and click lambdas.
 */
@Composable
fun TasksScreen(state: AppState, wide: Boolean) {
    // The colours are read once and passed to every helper, so the whole screen paints from the
    // same SoftphoneColors.
    val c = state.colors
    val tasks = state.tasks

    if (tasks == null) {
        // Without a TaskState there is nothing to list; say so rather than paint an empty screen.
        Column(
            Modifier.fillMaxSize().padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Tasks are not available in this build.",
                color = c.muted,
                fontSize = 13.sp,
                fontFamily = sans,
            )
        }
        return
    }

    // Runs on first composition and again whenever the calling account or the account list
    // changes. A change cancels the previous run. syncTasks is always called before refresh in
    // each run.
    LaunchedEffect(state.callingAs, state.accounts) {
        state.syncTasks()
        tasks.refresh()
    }
    // Remembered without keys. The open panels, filter and undo row survive recomposition but
    // start fresh if TasksScreen leaves composition and comes back.
    val ui = remember { TasksUi() }
    // Switching lists resets the filter.
    LaunchedEffect(tasks.selected) { ui.filter = Filter.Everyone }
    // The undo bar lapses five seconds after a completion. While a dialog or sheet is open
    // the timer stands off; it starts again once nothing is open.
    val undoHidden = ui.anyOpen()
    // Keyed on both the undo row and undoHidden. Opening a panel restarts the effect and cancels
    // the pending delay. Closing it starts a fresh full five seconds, not the remainder. A new
    // completion that replaces ui.undo also restarts the count.
    LaunchedEffect(ui.undo, undoHidden) {
        if (ui.undo != null && !undoHidden) {
            delay(5_000)
            ui.undo = null
        }
    }
    // Once a minute, let the tasks re-check the date so "today" follows midnight.
    LaunchedEffect(tasks) {
        // The loop has no exit of its own. It stops only when the effect is cancelled, that is,
        // when tasks changes identity or the screen leaves composition.
        while (true) {
            delay(60_000)
            tasks.refreshOnNewDay()
        }
    }

    // Poll only while the soft-phone is shown, and skip a refresh while a dialog or sheet is
    // open. After being hidden, refresh at once on return, then every 20 seconds.
    var wasHidden by remember { mutableStateOf(false) }
    // Keyed on shown. Hiding cancels the polling loop, and the early return leaves wasHidden set.
    // Showing again restarts the effect, which refreshes once before the first 20-second wait. On
    // first composition wasHidden is false, so no extra refresh is made here; the account effect
    // above does the first one.
    LaunchedEffect(tasks, state.shown) {
        if (!state.shown) {
            wasHidden = true
            return@LaunchedEffect // hidden: no poll
        }
        // Back from hidden: refresh immediately rather than wait for the first interval.
        if (wasHidden) {
            wasHidden = false
            tasks.refresh()
        }
        while (true) {
            delay(20_000)
            // shown is read again each cycle. While ui.anyOpen() is true, that round's refresh is
            // skipped rather than postponed, and the next check comes 20 seconds later.
            if (state.shown && !ui.anyOpen()) {
                tasks.refresh()
            }
        }
    }

    // Back closes the open panels rather than the whole screen, where the platform has a back handler.
    Platform.backHandler?.invoke(ui.anyOpen()) { ui.closeAll() }

    // The Box stacks its children in order: the layout first, then the sheets, dialogs and undo
    // bar. Those later children paint above the lists and take their taps first.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (wide) {
            // Wide layout: a fixed 230dp scrolling lists column, a 1dp divider, then the main
            // column, which takes all the remaining width through weight.
            Row(Modifier.fillMaxSize()) {
                // Left pane: the title and the lists.
                Column(
                    Modifier
                        .width(230.dp)
                        .fillMaxHeight()
                        .background(c.raised)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 20.dp),
                ) {
                    Text(
                        "Tasks",
                        color = c.text,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = sans,
                        modifier = Modifier.padding(start = 8.dp, bottom = 12.dp),
                    )
                    // Selecting a list changes tasks.selected, and the filter-reset effect above
                    // reacts to that. onAdd only stores the account id in ui.newListFor, which
                    // makes NewListDialog appear at the end of this Box.
                    ListsPane(tasks, c, onSelect = { tasks.selectList(it) }, onAdd = { ui.newListFor = it })
                }

                // A 1dp-wide, full-height Box filled with the border colour is the vertical
                // divider between the panes.
                Box(Modifier.width(1.dp).fillMaxHeight().background(c.border))

                // Right pane: header and notes, then today's section and the selected list's rows.
                Column(
                    Modifier.weight(1f).fillMaxHeight().padding(horizontal = 26.dp, vertical = 20.dp),
                ) {
                    MainHeader(tasks, c, ui)
                    Spacer(Modifier.height(14.dp))
                    Notes(tasks, c)
                    // Until tasks.ready, the right pane shows only the header, the notes and a
                    // sign-in hint. No rows or today cards are composed.
                    if (!tasks.ready) {
                        SignInHint(c)
                    } else {
                        // The today section is left out entirely while there are no lists.
                        if (hasLists(tasks)) {
                            TodaySection(state, tasks, ui, wide = true)
                            Spacer(Modifier.height(14.dp))
                        }
                        // With Today selected, the wide layout shows only the today cards above.
                        // The row header and the rows are skipped.
                        if (tasks.selected != ListRef.Today) {
                            // Only the wide layout applies the filter chips. The narrow branch
                            // below uses shownTasks unfiltered, because its header draws no chips.
                            val rows = filtered(tasks, ui.filter)
                            RowsHeader(tasks, c, ui, wide = true)
                            // The empty state sits above the LazyColumn, not inside it. The
                            // LazyColumn still takes the remaining height through weight, even
                            // when it holds no items.
                            if (rows.isEmpty()) EmptyRows(tasks, c, ui, wide = true)
                            LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                // Keys come from row.key. Each row's remembered state, such as the
                                // size tracked in opensMenu and its dispose hook, stays with the
                                // same task when the list reorders after a refresh.
                                items(rows, key = { it.key }) { TaskLine(state, tasks, ui, it, wide = true) }
                            }
                        }
                    }
                }
            }
        } else {
            // Narrow layout: a header row with the list pill and a round plus button, then the
            // notes, then one LazyColumn holding everything else.
            Column(Modifier.fillMaxSize()) {
                // Compact header: the lists button opens the mobile lists panel, new is a plus.
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The pill is disabled until tasks.ready, so the list picker sheet cannot open
                    // before sign-in. Its width is capped by the 220dp limit on the title, which
                    // ends in an ellipsis.
                    Row(
                        Modifier
                            .heightIn(min = 44.dp)
                            .clip(RoundedCornerShape(22.dp))
                            .background(c.raised)
                            .border(1.dp, c.border, RoundedCornerShape(22.dp))
                            .clickable(enabled = tasks.ready) { ui.picker = true }
                            .padding(start = 12.dp, end = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(Icons.Filled.Menu, "Lists", Modifier.size(18.dp), c.text)
                        Text(
                            titleOf(tasks),
                            color = c.text,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = sans,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.widthIn(max = 220.dp),
                        )
                        Icon(Icons.Filled.ExpandMore, null, Modifier.size(18.dp), c.muted)
                    }
                    // The weighted spacer pushes the plus button to the far right, whatever the
                    // pill's width.
                    Spacer(Modifier.weight(1f))
                    // While not ready, the plus button is painted in the border colour and its
                    // click is disabled.
                    Box(
                        Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(if (tasks.ready) c.fill else c.border)
                            .clickable(enabled = tasks.ready) { ui.adding = true },
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.Add, "New task", Modifier.size(22.dp), c.onFill) }
                }
                Column(Modifier.padding(horizontal = 16.dp)) { Notes(tasks, c) }
                if (!tasks.ready) {
                    Column(Modifier.padding(horizontal = 18.dp)) { SignInHint(c) }
                } else {
                    // On Today there are no rows to list. The else branch below puts a "+ New
                    // task" link where the rows would be.
                    val rows = if (tasks.selected == ListRef.Today) emptyList() else tasks.shownTasks
                    // Unlike the wide layout, the today section and the row header are items
                    // inside the LazyColumn, so they scroll away with the rows on a small screen.
                    LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        if (hasLists(tasks)) {
                            item { TodaySection(state, tasks, ui, wide = false); Spacer(Modifier.height(10.dp)) }
                        }
                        if (tasks.selected != ListRef.Today) {
                            item { RowsHeader(tasks, c, ui, wide = false) }
                            if (rows.isEmpty()) item { EmptyRows(tasks, c, ui, wide = false) }
                            items(rows, key = { it.key }) { TaskLine(state, tasks, ui, it, wide = false) }
                        } else {
                            item { NewScheduledLink(tasks, c, ui) }
                        }
                        // The bottomSpacer item adds 72dp after the last row.
                        item(content = bottomSpacer)
                    }
                }
            }
        }

        // Task actions open as a bottom sheet, on the narrow layout only.
        if (!wide) {
            // ui.menu holds the row as it was when the menu opened. Its key is looked up in the
            // current shownTasks and today lists so the sheet shows the row's present state after
            // a refresh. If the task is in neither list any more, the stored copy is shown.
            ui.menu?.let { picked ->
                val row = (tasks.shownTasks + tasks.today).firstOrNull { it.key == picked.key } ?: picked
                // Closing the sheet goes through ui.closeMenu, the same call act makes before
                // running an action, so the sheet closes either way.
                Sheet(c, onClose = { ui.closeMenu() }) { rowSheet(row, c, tasks, ui) }
            }
        }
        // List picker for the narrow layout; the wide layout shows ListsPane in its left pane.
        if (ui.picker) {
            // Picking a list also closes the sheet. Adding a list leaves the picker open and sets
            // newListFor, and NewListDialog, drawn later in this Box, then covers it.
            Sheet(c, onClose = { ui.picker = false }) { ListsPane(tasks, c, onSelect = { tasks.selectList(it); ui.picker = false }, onAdd = { ui.newListFor = it }, modifier = Modifier.sheetPanel()) }
        }
        // Edit, new, give, delete.
        ui.edit?.let { t -> TaskDialog(state, tasks, t) { ui.edit = null } }
        // A null row puts TaskDialog in add mode. ui.edit, just above, passes the row to edit.
        if (ui.adding) TaskDialog(state, tasks, null) { ui.adding = false }
        // GiveDialog closes by clearing ui.give, which it does itself after a person is picked.
        ui.give?.let { t -> GiveDialog(tasks, c, t) { ui.give = null } }
        // The confirmation clears ui.delete before calling tasks.delete, so the dialog is gone
        // whatever the outcome. While writes are blocked, the confirm button is disabled and
        // BlockedReason explains why.
        ui.delete?.let { t ->
            Dialog(c, onClose = { ui.delete = null }) {
                DialogTitle(c, "Delete this task?")
                Spacer(Modifier.height(8.dp))
                Text("“${t.task.title}” will be removed from Nextcloud.", color = c.muted, fontSize = 13.sp, fontFamily = sans)
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (tasks.writesBlocked) BlockedReason(c)
                    Spacer(Modifier.weight(1f))
                    DialogActions(c, onCancel = { ui.delete = null }, confirmLabel = "Delete", confirmColor = c.red, confirmEnabled = !tasks.writesBlocked) { ui.delete = null; tasks.delete(t) }
                }
            }
        }
        // The value is an account id, set by the "+ New list" entry of that account's company
        // group.
        ui.newListFor?.let { accountId ->
            NewListDialog(tasks, c, accountId) { ui.newListFor = null }
        }
        // The bar is hidden while any panel is open and comes back when they close. This matches
        // the timer above, which pauses on the same condition.
        ui.undo?.takeIf { !ui.anyOpen() }?.let { t ->
            Row(
                Modifier.align(Alignment.BottomCenter).padding(16.dp)
                    .widthIn(max = 460.dp).shadowCard(c)
                    // The undo bar is a transient status, not a dialog, so it is announced
                    // as a polite live region.
                    .semantics { politeLiveRegion() }
                    .padding(start = 16.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The task title gets the remaining width through weight and is cut to one line,
                // so the Undo button stays visible.
                Text("Done: ${t.task.title}", color = c.text, fontSize = 14.sp, fontFamily = sans, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.width(8.dp))
                // Undo calls tasks.undoDone for the stored row and then clears ui.undo at once, so
                // the bar disappears without waiting for the timer.
                Box(Modifier.heightIn(min = 44.dp).clip(RoundedCornerShape(10.dp)).clickable { tasks.undoDone(t); ui.undo = null }.padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
                    Text("Undo", color = c.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = sans)
                }
            }
        }
    }
}

/**
 * True once at least one company entry exists in tasks.lists, even if that entry holds no lists.
 */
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
 * A task counts as pinned only when pinnedOn equals today's date for the task's own account. A pin
 * from an earlier day no longer matches, so the menu then offers Prioritize again.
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
            // Every shown row passes, so this filter returns a list equal to shownTasks.
            Filter.Everyone -> true
            Filter.Mine -> row.task.mine
            // Past due is decided by dueLabel for each row against its own account's today, and a
            // row with no due label is kept out.
            Filter.Overdue -> overdue(tasks, row)
        }
    }

/**
 * Route one menu item to what actually does it: giving, editing and deleting
 * open their dialog through [TasksUi]; the rest call [TaskState] directly.
 * "Today is full" does nothing.
 */
private fun act(tasks: TaskState, ui: TasksUi, row: TaskRow, action: TaskAction) {
    // The menu closes before the action runs. GiveTo, Edit and Delete therefore open their dialog
    // with no menu left behind it, and even TodayFull closes the menu.
    ui.closeMenu()
    when (action) {
        TaskAction.Prioritize -> tasks.pin(row)
        TaskAction.TakeOffToday -> tasks.unpin(row)
        TaskAction.TodayFull -> Unit
        TaskAction.GiveTo -> ui.give = row
        TaskAction.Snooze -> tasks.snooze(row)
        TaskAction.Edit -> ui.edit = row
        TaskAction.Delete -> ui.delete = row
    }
}

/** The name of a selected concrete list, or a plain fallback. */
private fun listName(tasks: TaskState, ref: ListRef.List): String =
    tasks.lists.firstOrNull { it.account == ref.account }
        ?.lists?.firstOrNull { it.id == ref.id }?.name
        ?: "List"

/**
 * Gives the header and the narrow pill their title. A concrete list falls back to "List" when its
 * account or id is no longer in tasks.lists.
 */
private fun titleOf(tasks: TaskState): String = when (val s = tasks.selected) {
    ListRef.Today -> "Today"
    ListRef.Mine -> "My tasks"
    ListRef.Given -> "Given to me"
    is ListRef.List -> listName(tasks, s)
}

/**
 * Splits on single spaces and drops blank pieces, so a doubled space adds nothing. Only the first
 * two words give a letter each: "a  b c" becomes "ab". An empty or all-space name gives "?".
 */
private fun initials(name: String): String =
    name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }.ifEmpty { "?" }

/** Who a task belongs to: you, the named person, or someone. */
private fun whoOf(row: TaskRow): String {
    // Tasks marked mine read "You" even when a person is set on them.
    if (row.task.mine) return "You"
    // A null person and a blank name both end up as "Someone" on the next line.
    val who = row.task.person?.name
    return if (who.isNullOrBlank()) "Someone" else who
}

/** The person's name, when there is one. */
private fun faceOf(row: TaskRow): String? = row.task.person?.name?.ifBlank { null }

/**
 * Shows at most one error line, with the action error before the load error. A warnings line can
 * appear beneath it on its own.
 */
@Composable
private fun Notes(tasks: TaskState, c: SoftphoneColors) {
    // A rejected action takes the slot a load error would.
    val actionError = tasks.actionError ?: tasks.error
    // When both errors are set, only the action error is shown. The load error appears again once
    // actionError is cleared.
    if (actionError != null) {
        Text(actionError, color = c.danger, fontSize = 12.sp, fontFamily = sans, modifier = Modifier.padding(bottom = 8.dp))
    }
    tasks.warnings?.let {
        Text(it, color = c.muted, fontSize = 11.sp, fontFamily = sans, modifier = Modifier.padding(bottom = 8.dp))
    }
}

/**
 * Shown in both layouts whenever tasks.ready is false, in place of the today section and rows.
 */
@Composable
private fun SignInHint(c: SoftphoneColors) {
    Text(
        "Sign in to a company and your task list will appear here.",
        color = c.muted, fontSize = 13.sp, fontFamily = sans, modifier = Modifier.padding(top = 8.dp),
    )
}

/**
 * Builds the same entries for the wide left pane and the narrow picker sheet. Only the callbacks
 * and modifier differ between the two.
 */
@Composable
private fun ListsPane(
    tasks: TaskState,
    c: SoftphoneColors,
    onSelect: (ListRef) -> Unit,
    onAdd: (String) -> Unit,
    modifier: Modifier = Modifier,
) = Column(modifier) {
    // "Today" and "Given to me" only show once there are lists.
    if (hasLists(tasks)) listsPaneEntry(onSelect, tasks, c, "Today", count = tasks.today.size, ref = ListRef.Today)
    // "My tasks" is always listed, with the size of tasks.tasks as its count, even before any
    // lists exist.
    listsPaneEntry(onSelect, tasks, c, "My tasks", count = tasks.tasks.size, ref = ListRef.Mine)
    // The count is worked out again on each recomposition by passing tasks.tasks through
    // givenToMe.
    if (hasLists(tasks)) listsPaneEntry(onSelect, tasks, c, "Given to me", count = givenToMe(tasks.tasks).size, ref = ListRef.Given)

    // One group per company entry: an uppercased, letter-spaced heading, then that company's
    // lists.
    for (co in tasks.lists) {
        Text(
            co.company.uppercase(),
            color = c.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            fontFamily = sans, letterSpacing = 1.sp,
            modifier = Modifier.padding(start = 8.dp, top = 14.dp, bottom = 4.dp),
        )
        // The count shown is the list's open figure. Each entry's ref pairs the company's account
        // with the list id, and listsPaneEntry compares it with tasks.selected to decide the
        // highlight.
        for (list in co.lists) listsPaneEntry(onSelect, tasks, c, list.name, count = list.open, ref = ListRef.List(co.account, list.id))
        // "+ New list" at the end of each company's group.
        listsPaneEntry(onSelect, tasks, c, "+ New list") { onAdd(co.account) }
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
    // An entry with no ref, such as "+ New list", is never highlighted.
    val selected = ref != null && ref == tasks.selected
    // A click runs onClick when one is given. Otherwise it runs onPick with the ref. An entry with
    // neither does nothing.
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
            // The three tile colours are fixed ARGB values, not taken from SoftphoneColors, so
            // they look the same in every theme.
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
        // The count is drawn only when one is given; "+ New list" passes none.
        if (count != null) Text("$count", color = c.muted, fontSize = 12.sp, fontFamily = sans)
    }
}

/** A smart view's badge: one glyph on a fixed colour, as wide as the spacer the other rows get. */
@Composable
private fun TileGlyph(text: String, color: Color) =
    Box(Modifier.size(22.dp).clip(RoundedCornerShape(6.dp)).background(color), contentAlignment = Alignment.Center) {
        // White text on the tile's fixed colour, at the same 22dp width as the spacer of plain
        // rows, so all names line up.
        Text(text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = sans)
    }

// Round avatar with the speaker's initials, tinted by a colour picked from the name's hash.
@Composable
private fun Face(c: SoftphoneColors, name: String, size: Int, modifier: Modifier = Modifier) {
    // floorMod keeps the index in range even when hashCode is negative. With six speaker colours,
    // a hash of -7 gives index 5, where % would give -1. The same name always gets the same
    // colour.
    val tone = c.speakers[Math.floorMod(name.hashCode(), c.speakers.size)]
    Box(
        modifier.size(size.dp).clip(CircleShape).background(c.surface).background(tone.copy(alpha = 0.22f)),
        contentAlignment = Alignment.Center,
    ) {
        // Font size is a third of the diameter with integer division: 30 gives 10sp and 24 gives
        // 8sp.
        Text(initials(name), color = tone, fontSize = (size / 3).sp, fontWeight = FontWeight.Bold, fontFamily = sans, maxLines = 1)
    }
}

// Centered, muted label with a faint notice-coloured edge drawn behind it.
@Composable
private fun Spot(c: SoftphoneColors, text: String, modifier: Modifier) {
    // The ring colour is the notice colour at 35% alpha. It is drawn behind the padded content by
    // drawSpotRing.
    val edge = c.notice.copy(alpha = 0.35f)
    Box(
        modifier
            .drawBehind { drawSpotRing(edge) }
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = c.muted,
            fontSize = 13.sp,
            fontFamily = sans,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Six colour strings in #rrggbb form, the form ColorSwatch decodes.
 */
private val PALETTE = listOf("#4a8fe7", "#46b36b", "#e8a33d", "#e5484d", "#8b5cf6", "#0ea5b7")

// "2026-06-20" to "Jun 20". Anything that does not parse is returned as it is.
private fun humanDate(d: String): String {
    // Needs exactly three dash-separated parts. Anything else comes back unchanged.
    val parts = d.split("-")
    if (parts.size != 3) return d
    // Non-numeric month or day text makes it return the input as is.
    val m = parts[1].toIntOrNull() ?: return d
    val day = parts[2].toIntOrNull() ?: return d
    // The month must be from 1 to 12 because it is used as a 1-based index into the names below.
    // The day is not range-checked, and "05" prints as 5.
    if (m !in 1..12) return d
    return listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")[m - 1] + " " + day
}

/**
 * A 999dp corner radius is larger than the pill's height, so both ends come out fully round.
 */
@Composable
private fun Pill(
    c: SoftphoneColors,
    active: Boolean,
    label: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (active) c.fill else c.raised)
            .border(1.dp, if (active) c.fill else c.border, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (active) c.onFill else c.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = sans,
        )
    }
}

// A task card for the today view: list name, due label, title, notes and its actions.
@Composable
private fun TodayCard(
    state: AppState,
    tasks: TaskState,
    ui: TasksUi,
    row: TaskRow,
    wide: Boolean,
    modifier: Modifier,
) {
    // A today card: its colour, border highlight and menu follow the same rules as TaskLine, but
    // its actions are Done and take-off buttons.
    val c = state.colors
    val task = row.task
    val due = dueLabel(task.dueOn, tasks.todayFor(row.account))
    // The "card:" prefix keeps the menu owner of a today card apart from the "row:" owner of the
    // same task in the list below. Opening one does not highlight the other.
    val owner = "card:${row.key}"
    // The menu is only offered when the row has actions.
    val actions = actionsFor(tasks, row)
    // With no actions, opensMenu stays disabled, so neither a long press nor a right click opens a
    // menu for this card.
    val menuable = actions.isNotEmpty()
    // A tap opens the edit sheet when editing is allowed.
    val onEdit = remember(actions, ui, row) {
        {
            // The check runs when the card is clicked, against the actions this lambda was
            // remembered with. It is rebuilt whenever actions, ui or row change.
            if (TaskAction.Edit in actions) ui.edit = row
        }
    }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .alpha(if (tasks.isBusy(row)) 0.55f else 1f)
                .clip(RoundedCornerShape(16.dp))
                .background(c.raised)
                .border(
                    1.dp,
                    c.notice.copy(alpha = if (ui.menuOwner == owner) 0.7f else 0.3f),
                    RoundedCornerShape(16.dp),
                )
                .opensMenu(ui, owner, row, menuable, onEdit)
                .padding(horizontal = if (wide) 16.dp else 14.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(if (wide) 8.dp else 6.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The list it came from.
                Text(
                    text = task.listName ?: "My tasks",
                    color = c.onAvatar,
                    fontSize = 12.sp,
                    fontFamily = sans,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 8.dp)
                        .background(c.avatar, RoundedCornerShape(10.dp))
                        .padding(horizontal = 9.dp, vertical = 2.dp),
                )
                // Without a due label the list name takes the whole row through its weight.
                if (due != null) {
                    Text(
                        text = due.text,
                        color = if (due.urgent) c.notice else c.muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = sans,
                    )
                }
            }
            Text(
                text = task.title,
                color = c.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = sans,
                lineHeight = 21.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Notes, or else the reason, show only on the wide layout.
            if (wide) {
                Text(
                    text = task.notes?.takeIf { it.isNotBlank() } ?: task.why.orEmpty(),
                    color = c.muted,
                    fontSize = 13.sp,
                    fontFamily = sans,
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
            // The actions: Done, and on the wide layout a button to take the task off today.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = if (wide) 0.dp else 4.dp),
            ) {
                // Completing marks the row for undo at once, which shows the undo bar and starts
                // its five-second timer.
                val onComplete = remember(tasks, row, ui) {
                    {
                        tasks.complete(row)
                        ui.undo = row
                    }
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(c.fill)
                        .clickable(onClick = onComplete),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Done",
                        color = c.onFill,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = sans,
                    )
                }
                if (wide) {
                    // The explicit lambda type lets remember hold a no-argument function. Only
                    // tasks and row key it.
                    val onUnpin = remember<() -> Unit>(tasks, row) { { tasks.unpin(row) } }
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .border(1.dp, c.border, RoundedCornerShape(11.dp))
                            .clickable(onClick = onUnpin),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = "Take off today: ${task.title}",
                            tint = c.muted,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }
            }
        }
        // The menu shows on the wide layout, for the card that owns it.
        if (wide && ui.menuOwner == owner) {
            // Only the wide layout places a popup on the card. The narrow layout shows the same
            // row's actions in the sheet drawn at the end of TasksScreen.
            MenuPopup(c, tasks, ui, row, actions)
        }
    }
}

// One row of a menu: an icon and a label.
@Composable
private fun MenuItem(
    c: SoftphoneColors,
    icon: ImageVector,
    label: String,
    tint: Color,
    onClick: () -> Unit,
) {
    // A full-width clickable row with a 16dp icon, which is hidden from accessibility since its
    // contentDescription is null, and a text label.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(16.dp))
        Text(
            text = label,
            color = c.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = sans,
        )
    }
}

@Composable
private fun ColorSwatch(c: SoftphoneColors, hex: String, selected: Boolean, onTap: () -> Unit) {
    // Drawn at 34dp with fully round corners.
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(
                runCatching { Color(java.awt.Color.decode(hex).rgb) }.getOrDefault(c.fill),
            )
            .then(if (selected) Modifier.border(2.dp, c.text, RoundedCornerShape(999.dp)) else Modifier)
            .padding(1.dp)
            .clickable(onClick = onTap),
        contentAlignment = Alignment.Center,
    ) {
        // The check icon and the 2dp outline appear only on the selected swatch.
        if (selected) Icon(Icons.Filled.Check, contentDescription = "Selected colour", tint = Color.White, modifier = Modifier.size(16.dp))
    }
}

// Header row of the task list: the total count, and in wide layouts the filter chips and overdue count.
@Composable private fun RowsHeader(tasks: TaskState, c: SoftphoneColors, ui: TasksUi, wide: Boolean) = Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = if (wide) 0.dp else 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
    // The count is the size of shownTasks before filtering, so it does not drop when a chip is
    // active.
    Text("ALL TASKS · ${tasks.shownTasks.size}", Modifier.weight(1f), color = c.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = sans, letterSpacing = 1.sp)
    if (wide) {
        // The Everyone and Mine chips appear only for a concrete list. The smart views hide them.
        if (tasks.selected is ListRef.List) { rowsHeaderChip(ui, c, "Everyone", Filter.Everyone); rowsHeaderChip(ui, c, "Mine", Filter.Mine) }
        val late = tasks.shownTasks.count { overdue(tasks, it) }
        // The Overdue chip stays while it is the active filter even if its count falls to 0. It
        // can still be tapped to reset to Everyone.
        if (late > 0 || ui.filter == Filter.Overdue) rowsHeaderChip(ui, c, "Overdue · $late", Filter.Overdue)
    }
}

// One task row: tick box, title and details, due date, assignee face and the row menu.
@Composable
private fun TaskLine(
    state: AppState, tasks: TaskState, ui: TasksUi, row: TaskRow, wide: Boolean,
) {
    // One task row. It is laid out differently for wide (due column, face and name) and narrow
    // (who and due in the subtitle, urgent dot).
    val c = state.colors
    val task = row.task
    val actions = actionsFor(tasks, row)
    val due = dueLabel(task.dueOn, tasks.todayFor(row.account))
    // The "row:" prefix keeps this owner apart from the today card of the same task.
    val owner = "row:" + row.key
    // open highlights and outlines the row, and on wide layouts also draws the popup under it.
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
    val onOpen = remember(actions, ui, row) { { if (actions.contains(TaskAction.Edit)) ui.edit = row } }
    // toggleable always reports false as its value, so each tap calls this with true. The argument
    // is ignored, and the row is completed and offered for undo.
    val onToggle = remember(tasks, row, ui) { { _: Boolean -> completeWithUndo(tasks, row, ui) } }
    // A row that cannot be ticked keeps the 44dp slot but draws no box and takes no taps there, so
    // titles stay aligned.
    val tickable = canTick(row)
    val tickModifier = if (tickable) {
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .toggleable(value = false, role = Role.Checkbox, onValueChange = onToggle)
            .markDoneDescription(task)
    } else {
        Modifier
    }
    // The outer Box lets the menu popup sit over the row.
    Box {
        // The row's menu and click handling cover the whole row, and the tick target inside it
        // sits over that.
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
                    // The tick box is 18dp wide or 20dp narrow, drawn as a muted 2dp outline with
                    // nothing filled in.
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
                // The title is cut to one line with an ellipsis so every row keeps its height.
                Text(
                    task.title,
                    color = c.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = sans,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Wide subtitles collect, in order, the parts that are present: the list name
                // (only when the view is not already a concrete list), who gave it, the first line
                // of the notes if not blank, and the account. Narrow subtitles are always who plus
                // the due text, or "No date".
                val sub = if (wide) listOfNotNull(
                task.listName?.takeIf { tasks.selected !is ListRef.List },
                task.givenBy?.let { "Given by $it" },
                task.notes?.lineSequence()?.firstOrNull()?.takeIf(String::isNotBlank),
                row.account.takeIf {
                    // The account is shown only for tasks without a list name when more than one
                    // account is active, to tell same-named rows apart.
                    task.listName == null && state.activeAccounts.size > 1
                },
            ) else listOf(whoOf(row), due?.text ?: "No date")
                // Only the wide list can come out empty, when none of its parts is present. The
                // narrow list always has two.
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
                // A fixed 72dp, right-aligned column, left empty when there is no due date, keeps
                // the due dates lined up from row to row.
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
                // A fixed 120dp column for the face and name, so rows with and without a person
                // line up.
                Row(
                    Modifier.width(120.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val face = faceOf(row)
                    // A 24dp spacer takes the place of the face when the person's name is blank or
                    // missing.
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
                // The narrow layout marks an urgent due date with an 8dp notice-coloured dot only;
                // its text is already in the subtitle.
                Box(Modifier.size(8.dp).background(c.notice, CircleShape))
            }
        }
        // The popup is placed inside the outer Box so that it anchors to this row.
        if (wide && open) MenuPopup(c, tasks, ui, row, actions)
    }
}

// Opens the row's menu on a secondary press or a long click; a plain click runs onClick.
@Composable
private fun Modifier.opensMenu(
    ui: TasksUi,
    owner: String,
    row: TaskRow,
    enabled: Boolean,
    onClick: () -> Unit
): Modifier {
    // The pointer coroutine is keyed only on owner and enabled, so it outlives recompositions.
    // Reading the row through this state makes both it and the long-click lambda open the menu
    // with the latest row, not the one from the first composition.
    val current by rememberUpdatedState(row)
    // The size is kept up to date by onSizeChanged so that a long click can anchor the menu
    // relative to the row's bounds.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // When the row or card leaves composition, for example after being scrolled out or completed,
    // an open menu it owns is closed, so the menu owner never names a row that is gone.
    DisposableEffect(owner) {
        onDispose {
            if (ui.menuOwner == owner) ui.closeMenu()
        }
    }
    return this
        .onSizeChanged { size = it }
        .pointerInput(owner, enabled) {
            // Disabled rows still get the handler installed but return at once, so they ignore
            // secondary presses.
            if (!enabled) return@pointerInput
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    // A press with the secondary button opens the menu at the pointer position, in
                    // the element's own coordinates. All changes of that event are marked
                    // consumed.
                    if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                        val at = event.changes.first().position
                        event.changes.forEach { it.consume() }
                        // Pointer positions are floats and are cut to whole pixels for the
                        // IntOffset.
                        ui.openMenu(owner, current, IntOffset(at.x.toInt(), at.y.toInt()))
                    }
                }
            }
        }
        .combinedClickable(
            enabled = enabled,
            // A long click anchors the menu a quarter of the way in, at the row's bottom edge.
            onLongClick = if (enabled) {
                { ui.openMenu(owner, current, IntOffset(size.width / 4, size.height)) }
            } else null,
            onClick = onClick
        )
}

@Composable
private fun MenuPopup(
    c: SoftphoneColors,
    tasks: TaskState,
    ui: TasksUi,
    row: TaskRow,
    actions: List<TaskAction>
) {
    // The anchor that openMenu stored. MenuPosition is rebuilt only when the anchor changes.
    val at = ui.menuAt
    Popup(
        popupPositionProvider = remember(at) { MenuPosition(at) },
        onDismissRequest = { ui.closeMenu() },
        properties = PopupProperties(focusable = true)
    ) {
        MenuPopupContent(c, actions, tasks, ui, row)
    }
}

// Full-screen backdrop that closes on Escape and takes focus when shown.
@Composable
private fun Scrim(
    c: SoftphoneColors,
    onClose: () -> Unit,
    first: FocusRequester? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // Pull focus into the overlay when it opens: onto the caller's control if
    // one is given, otherwise onto the scrim itself.
    val focus = remember { FocusRequester() }
    // Runs once when the overlay appears. requestFocus throws if the requester is not attached
    // yet, and runCatching drops that failure, leaving focus where it was.
    LaunchedEffect(Unit) { runCatching { (first ?: focus).requestFocus() } }

    // A dedicated interaction source with a null indication means a tap on the backdrop closes the
    // overlay without drawing a ripple.
    val interaction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .background(c.inputBackground.copy(alpha = 0.6f))
            .onPreviewKeyEvent { ev ->
                if (ev.key == Key.Escape && ev.type == KeyEventType.KeyDown) {
                    // Only the Escape key-down is handled and consumed. Every other key goes on to
                    // the focused content.
                    onClose(); true
                } else false
            }
            // Scope all D-pad navigation to the content.
            .focusProperties { onExit = { cancelFocusChange() } }
            .focusGroup()
            .focusRequester(focus)
            .focusable() // so the scrim itself can take focus
            .clickable(interactionSource = interaction, indication = null, onClick = onClose),
        content = content,
    )
}

/**
 * A one-line input when lines is 1. Otherwise it starts at lines rows and grows to six. An error
 * gives a 2dp danger outline and a message below.
 */
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    c: SoftphoneColors,
    error: String? = null,
    lines: Int = 1,
    focus: FocusRequester? = null,
) {
    Column {
        BasicTextField(
            value = value, onValueChange = onChange, singleLine = lines == 1,
            maxLines = if (lines == 1) 1 else 6, minLines = lines,
            textStyle = TextStyle(color = c.text, fontSize = 15.sp, fontFamily = sans),
            cursorBrush = SolidColor(c.accent),
            modifier = Modifier.fillMaxWidth().then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
                .background(c.inputBackground, RoundedCornerShape(10.dp))
                .border(
                    if (error != null) 2.dp else 1.dp,
                    if (error != null) c.danger else c.borderSoft,
                    RoundedCornerShape(10.dp),
                )
                .padding(horizontal = 14.dp, vertical = 12.dp),
            decorationBox = { inner -> FieldDecoration(value, placeholder, c, inner) },
        )
        if (error != null) {
            Text(error, color = c.danger, fontSize = 12.sp, fontFamily = sans,
                modifier = Modifier.padding(top = 4.dp, start = 4.dp))
        }
    }
}

/** Compose's `Modifier.clickable` with a null indication, so panel content swallows taps. */
@Composable
private fun Modifier.keepTaps(): Modifier {
    // Sheet and dialog bodies use this so a tap inside them is consumed there and does not reach
    // the scrim's close click behind them.
    val source = remember { MutableInteractionSource() }
    return this.clickable(interactionSource = source, indication = null, onClick = {})
}

/** Bottom sheet scaffold: scrim + content. */
@Composable
private fun Sheet(c: SoftphoneColors, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // No focus target is passed, so the scrim itself takes focus when a sheet opens.
    Scrim(c, onClose) { sheetScrim(c, content) }
}

/** Centered modal dialog scaffold: scrim + card. */
@Composable
private fun Dialog(c: SoftphoneColors, onClose: () -> Unit, first: FocusRequester? = null, content: @Composable ColumnScope.() -> Unit) {
    // first, when given, takes focus instead of the scrim, as the title field does in TaskDialog.
    Scrim(c, onClose, first) { dialogScrim(c, content) }
}

@Composable
private fun DialogTitle(c: SoftphoneColors, text: String) =
    Text(text, color = c.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = sans)

/** Why a dialog's confirm button is off: the server is not answering. */
@Composable
private fun BlockedReason(c: SoftphoneColors) =
    Text("Can't reach the server right now", color = c.danger, fontSize = 12.sp, fontFamily = sans)

/** Cancel, then the confirming button in its own colour. */
@Composable
private fun DialogActions(c: SoftphoneColors, onCancel: () -> Unit, confirmLabel: String, confirmColor: Color, confirmEnabled: Boolean, onConfirm: () -> Unit) =
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Cancel is always enabled.
        Button("Cancel", c.surface, c.text, onClick = onCancel)
        // The confirm label is drawn in onDanger whatever confirmColor is passed. Disabling it
        // only dims it and ignores taps.
        Button(confirmLabel, confirmColor, c.onDanger, confirmEnabled, onConfirm)
    }

/** The lists pane as laid out inside the bottom sheet. */
private fun Modifier.sheetPanel() = fillMaxWidth().padding(bottom = 8.dp)

/** Stands in for the rows on the narrow Today view: opens the new-task dialog. */
@Composable
private fun NewScheduledLink(tasks: TaskState, c: SoftphoneColors, ui: TasksUi) =
    Text(
        "+ New task", Modifier.padding(top = 4.dp).clip(RoundedCornerShape(10.dp))
            .clickable(enabled = tasks.ready) { ui.adding = true }.padding(horizontal = 4.dp, vertical = 12.dp),
        color = c.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = sans,
    )

/**
 * Add or edit dialog. A null row means add. Its inputs live in state remembered without keys, so
 * they are seeded from the row once, when the dialog opens.
 */
@Composable
private fun TaskDialog(state: AppState, tasks: TaskState, row: TaskRow?, onClose: () -> Unit) {
    val c = state.colors
    // A missing title, notes or due date starts as an empty string, so the fields never hold null.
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
        // leaves it null: no list.
        mutableStateOf(if (row != null) row.task.listId?.let { ListRef.List(row.account, it) } else tasks.selected as? ListRef.List)
    }
    // Today is today where the user is acting: the editing row's account, else the
    // chosen list's account, otherwise the account calls are made from.
    val account = row?.account ?: list.value?.account ?: state.callingAs
    // Gives the date that the Today, Tomorrow and Next week chips and the date error message use.
    // Choosing a list from another account changes it.
    val today = tasks.todayFor(account)
    // A blank due date is allowed and means no date. Surrounding spaces are trimmed before
    // matching, so only the inner text must fit DATE.
    val badDate = due.value.isNotBlank() && !DATE.matches(due.value.trim())
    // Stays false until the first save tap, so an empty title shows no error when the dialog first
    // opens.
    val tried = remember { mutableStateOf(false) }
    val first = remember { FocusRequester() }
    // Runs once when the dialog opens, so only errors from saves made inside this dialog show in
    // it.
    LaunchedEffect(Unit) {
        // An error left over from an earlier action does not belong to this dialog.
        tasks.clearActionError()
    }
    // Adding looks at the shared adding flag, and editing at the busy state of this row. Either
    // one switches the save label and makes saveTask ignore taps.
    val saving = if (row == null) tasks.adding else tasks.isBusy(row)
    // Becomes false once the dialog leaves composition, so a late save callback
    // does not close a dialog that is already gone.
    val alive = remember { mutableStateOf(true) }
    // On dispose the dialog is marked as no longer alive, which closeIfStillOpen checks.
    DisposableEffect(Unit) { taskDialogOnDispose(alive) }
    // Save callbacks go through this, while Cancel and the scrim call onClose directly.
    val closeIfStillOpen: () -> Unit = { if (alive.value) onClose() }
    // first is the title field, so focus lands there when the dialog opens.
    Dialog(c, onClose, first) {
        // The chip rows are passed in as lambdas so they can read and write the same due and list
        // state that saveTask reads.
        TaskDialogContent(
            row, c, first, badDate, today, choices, tasks, title, tried, notes, due, onClose, saving,
            dueChips = { dateChoices(c, today, due) },
            listChips = { listChoices(c, choices, list) },
        ) { saveTask(badDate, saving, row, tasks, choices, tried, title, notes, due, list, closeIfStillOpen) }
    }
}

// Filter chip: the outer box takes the taps, the inner pill shows the press indication.
@Composable
private fun rowsHeaderChip(ui: TasksUi, c: SoftphoneColors, text: String, f: Filter) {
    // The chips behave like radio buttons: selecting one sets ui.filter, and the chip whose filter
    // matches is drawn as selected.
    val on = ui.filter == f
    val press = remember { MutableInteractionSource() }
    Box(
        modifier =
            Modifier.height(
                    44.dp,
                ).selectable(
                    selected = on,
                    interactionSource = press,
                    indication = null,
                    role = Role.RadioButton,
                    // Tapping the active filter resets it to everyone.
                    onClick = { ui.filter = if (on) Filter.Everyone else f },
                ),
        contentAlignment = Alignment.Center,
    ) {
        // The press ripple is drawn on the clipped pill of text, not on the 44dp hit box around
        // it, so it follows the rounded shape.
        Text(
            text,
            modifier =
                Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .indication(
                        press,
                        LocalIndication.current,
                    ).background(
                        if (on) c.chipBackground else c.background,
                        RoundedCornerShape(14.dp),
                    ).border(
                        1.dp,
                        if (on) c.chipBackground else c.border,
                        RoundedCornerShape(14.dp),
                    ).padding(
                        horizontal = 11.dp,
                        vertical = 6.dp,
                    ),
            color = if (on) c.accent else c.onAvatar,
            fontSize = 12.sp,
            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = sans,
        )
    }
}

/** Card shown by [MenuPopup]: the row's actions as a list; picking one runs it on the row. */
@Composable
private fun MenuPopupContent(c: SoftphoneColors, actions: List<TaskAction>, tasks: TaskState, ui: TasksUi, row: TaskRow) {
    // A 300dp card with 16dp corners and a shadow. Its items use the compact size.
    Column(Modifier.width(300.dp).shadowCard(c, 16).padding(6.dp)) {
        // The dispatch lambda is remembered per tasks, ui and row, so the action list is not
        // rebuilt with a new callback on every recomposition.
        ActionItems(c, actions, false, remember(tasks, ui, row) { { action -> act(tasks, ui, row, action) } })
    }
}

/** Content wrapper for [Field]: shows the placeholder while the value is empty. */
@Composable
private fun FieldDecoration(value: String, placeholder: String, c: SoftphoneColors, inner: @Composable () -> Unit) {
    // The placeholder is drawn first and the real text field over it. It shows only while the
    // value is the empty string, so a single space hides it.
    Box(contentAlignment = Alignment.TopStart) {
        if (value.isEmpty()) Text(placeholder, color = c.muted, fontSize = 15.sp,
                                    fontFamily = sans)
        inner()
    }
}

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
    // The heading switches between new and edit on whether a row was given.
    Text(
        if (row == null) "New task" else "Edit task",
        color = c.text,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = sans
    )
    Spacer(Modifier.height(14.dp))
    // The title field takes focus from first. Its error appears only after a save attempt left it
    // blank.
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
    // The error shows while the text is not blank and does not fit DATE. It uses today's date as
    // the example of the expected form.
    Field(
        dueState.value,
        { dueState.value = it },
        "YYYY-MM-DD",
        c,
        if (badDate) "Use a date like $today" else null
    )
    // The list chooser is hidden when there are no lists to choose from. In that case an edit
    // keeps the task's current list, as saveTask shows.
    if (choices.isNotEmpty()) {
        Spacer(Modifier.height(14.dp))
        Text("List", color = c.muted, fontSize = 12.sp, fontFamily = sans)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), content = listChips)
    }
    // Errors from TaskState are shown here as well as in Notes, so a failed save is visible
    // without closing the dialog.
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
    Row(
        modifier = Modifier.align(Alignment.End),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Button("Cancel", c.surface, c.text, onClick = onClose)
        // While saving, the label says whether the task is being added or updated.
        val label = if (!saving) "Save" else if (row == null) "Adding\u2026" else "Saving\u2026"
        // Save is never disabled here. saveTask itself ignores taps while saving or when the title
        // or date is not valid, and each tap sets tried so the title error can show.
        Button(label, c.fill, c.onFill, onClick = onSave)
    }
}

// Search field callback of the give dialog.
private fun onGiveSearchChange(searchState: MutableState<String>, value: String) {
    // Stores the raw text; the filter below trims it when matching.
    searchState.value = value
}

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
    // The heading and the task title are shown before the roster, even while it is still loading.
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
    // A null roster means loadPeople has not filled in this account yet.
    if (people == null) {
        Text("Loading people\u2026", color = c.muted, fontSize = 13.sp, fontFamily = sans)
    } else {
        if (searching) {
            // The search field is shown only for rosters of more than eight people. Otherwise
            // search keeps its empty start value, and every name matches it.
            Field(search.value, { onGiveSearchChange(search, it) }, "Search", c, focus = first)
            Spacer(Modifier.height(6.dp))
        }
        // The current assignee is left out by id. A task with no person keeps everyone in the
        // list.
        val assignee = row.task.person
        // Everyone but the current assignee whose name matches the search
        val shown = people.filter {
            (assignee == null || it.id != assignee.id) && it.name.contains(search.value.trim(), true)
        }
        // This shows both when the roster holds only the assignee and when the search matches
        // nobody.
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
            // The open count is shown only when the roster entry has one.
            p.open?.let { Text("$it open", color = c.muted, fontSize = 12.sp, fontFamily = sans) }
        }
    }
}

private fun onNameChange(name: MutableState<String>, it: String) {
    // Names are cut to 80 characters as they are typed, so pasted longer text is truncated.
    name.value = it.take(80)
}

// Creates the list and selects it once it has been made
private fun createNewList(tasks: TaskState, account: String, onClose: () -> Unit, name: MutableState<String>) {
    // The dialog's Create button is enabled only for a non-blank name, so the trimmed name passed
    // on here is not empty.
    val n = name.value.trim()
    // When creation reports a ref, that list is selected. A null ref leaves the selection
    // unchanged.
    tasks.createList(account, n) { ref -> if (ref != null) tasks.select(ref) }
    // The dialog closes right after the request starts, so an error from it can only show through
    // the screen's notes.
    onClose()
}

// Top header row of the tasks screen: title and subtitle, the faces sharing the
// selected list, and the new task button.
@Composable
private fun MainHeader(tasks: TaskState, c: SoftphoneColors, ui: TasksUi) {
    // The header reads the selection once and builds both the subtitle and the row of faces from
    // it.
    val sel = tasks.selected
    // Distinct non-blank person names taken from the shown rows. This is worked out only for a
    // concrete list; other views get an empty list.
    val people = if (sel is ListRef.List) tasks.shownTasks.mapNotNull { faceOf(it) }.distinct()
    else emptyList()

    val subtitle =
        when (sel) {
            ListRef.Today -> "Yours, from every list"
            // The ranking suffix is added only when objectiveLabel is present and not blank.
            ListRef.Mine ->
                "Yours, in every list" +
                    tasks.objectiveLabel?.takeIf { it.isNotBlank() }?.let { " · ranked for $it" }
                        .orEmpty()
            ListRef.Given -> "Given to you by someone else"
            is ListRef.List -> {
                // The company name falls back to the account id when the account has no entry in
                // tasks.lists.
                val company = tasks.lists.firstOrNull { it.account == sel.account }?.company ?: sel.account
                // With one person this reads "shared with 1 person", and with three "shared with 3
                // people". With none, only the company name is shown.
                val crew =
                    if (people.isEmpty()) ""
                    else " · shared with ${people.size} ${if (people.size == 1) "person" else "people"}"
                company + crew
            }
        }

    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = titleOf(tasks),
                color = c.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = sans,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subtitle,
                color = c.muted,
                fontSize = 13.sp,
                fontFamily = sans,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        if (sel is ListRef.List) {
            // Each face is shifted 8dp further left than the previous one, so they overlap.
            Row {
                // At most five faces are drawn, while the subtitle counts everyone. Face i is
                // moved left by 8 times i dp: the first stays in place and the fifth moves 32dp.
                // The 2dp ring in the background colour separates faces that overlap.
                people.take(5).forEachIndexed { i, name ->
                    Face(
                        c,
                        name,
                        size = 30,
                        modifier = Modifier.offset(x = (-8 * i).dp).border(2.dp, c.background, CircleShape),
                    )
                }
            }
        }

        // Stays dimmed and ignores taps until tasks.ready.
        Button(
            text = "New task",
            enabled = tasks.ready,
            background = c.fill,
            foreground = c.onFill,
        ) {
            ui.adding = true
        }
    }
}

// The "today" section: a header line with the count, then the task cards and a
// placeholder spot while there are free slots (at most three tasks for today).
@Composable
private fun TodaySection(state: AppState, tasks: TaskState, ui: TasksUi, wide: Boolean) {
    val c = state.colors
    // tasks.today is read once. The count, the free slots and the cards all come from this one
    // list.
    val today = tasks.today
    Column(
        modifier = Modifier.padding(top = if (wide) 0.dp else 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.padding(start = if (wide) 0.dp else 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Star, null, Modifier.size(16.dp), tint = c.notice)
            // The limit of three shown here is the same one the free-slot count below uses.
            Text(
                "TODAY · ${today.size} OF 3",
                color = c.notice,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = sans,
                letterSpacing = 1.sp,
            )
            if (wide) {
                Text(
                    "· yours, from every list",
                    color = c.muted,
                    fontSize = 12.sp,
                    fontFamily = sans,
                )
            }
        }
        // Two pinned tasks leave one free slot. With more than three pinned, free goes negative,
        // no spot is drawn, and no spacers are added.
        val free = 3 - today.size
        // One free slot gets its own wording, and three free slots (an empty today) get a how-to
        // hint that differs by layout. Two free slots read "2 more spots for today". Zero or fewer
        // never show, because of the free > 0 checks.
        val spotText = when (free) {
            1 -> "One more spot for today"
            3 -> if (wide) "Right-click a task and choose Prioritize today" else "Press and hold a task to put it here"
            else -> "$free more spots for today"
        }
        if (wide) {
            // IntrinsicSize.Min together with fillMaxHeight on each child makes every card and the
            // spot as tall as the tallest one.
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cards, at most one spot, and spacers fill three equal columns. One card gives a
                // card, the spot and one spacer. No cards give the spot and two spacers.
                today.forEach { TodayCard(state, tasks, ui, it, wide, Modifier.weight(1f).fillMaxHeight()) }
                if (free > 0) Spot(c, spotText, Modifier.weight(1f).fillMaxHeight().heightIn(min = 60.dp))
                repeat((free - 1).coerceAtLeast(0)) { Spacer(Modifier.weight(1f)) }
            }
        } else {
            // The narrow layout stacks the cards full width, then one 46dp spot when a slot is
            // free.
            today.forEach { TodayCard(state, tasks, ui, it, wide, Modifier.fillMaxWidth()) }
            if (free > 0) Spot(c, spotText, Modifier.fillMaxWidth().height(46.dp))
        }
    }
}

// Empty state of the task list; draws nothing while loading or after an error.
@Composable
private fun EmptyRows(tasks: TaskState, c: SoftphoneColors, ui: TasksUi, wide: Boolean) {
    // Draws nothing while loading or after a load error, so those states do not read as an empty
    // list.
    if (tasks.loading || tasks.error != null) return
    // The call-to-action version appears only on My tasks, and only when the account has no tasks
    // at all.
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
            Spacer(Modifier.height(4.dp))
            Button("Add a task", c.fill, c.onFill, onClick = { ui.adding = true })
        }
    } else {
        // An active filter explains the empty list first, but only on the wide layout where the
        // chips exist. Given to me and other lists each get their own line.
        Text(
            if (wide && ui.filter != Filter.Everyone) "Nothing here with this filter."
            else if (tasks.selected == ListRef.Given) "Nobody has given you a task."
            else "Nothing in this list yet.",
            Modifier.padding(start = 4.dp, top = 10.dp, bottom = 10.dp), color = c.muted, fontSize = 13.sp, fontFamily = sans)
    }
}

@Composable
private fun ActionItems(c: SoftphoneColors, actions: List<TaskAction>, big: Boolean, onAction: (TaskAction) -> Unit) {
    // Actions are drawn in the order taskActions returned them.
    actions.forEach { a ->
        // A divider separates Delete from the other actions.
        if (a == TaskAction.Delete) Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp).height(1.dp).background(c.border))
        // Each action maps to a label and an icon. Prioritize, Take off today and Today is full
        // share the star icons used for pinning.
        val (label, icon) = when (a) {
            TaskAction.Prioritize    -> "Prioritize today" to Icons.Filled.Star
            TaskAction.TakeOffToday  -> "Take off today" to Icons.Filled.StarBorder
            TaskAction.TodayFull     -> "Today is full \u2014 take one off first" to Icons.Filled.StarBorder
            TaskAction.GiveTo        -> "Give to\u2026" to Icons.Filled.PersonAdd
            TaskAction.Snooze        -> "Snooze until tomorrow" to Icons.Filled.Snooze
            TaskAction.Edit          -> "Edit" to Icons.Filled.Edit
            TaskAction.Delete        -> "Delete" to Icons.Filled.Delete
        }
        // Prioritize and Take off today share the notice styling: a faint notice-coloured fill,
        // notice text and icon, and semibold weight.
        val pinStyle = a == TaskAction.Prioritize || a == TaskAction.TakeOffToday
        // "Today is full" is shown muted, like a disabled row.
        val color = if (pinStyle) c.notice else when (a) { TaskAction.TodayFull -> c.muted; TaskAction.Delete -> c.danger; else -> c.text }
        // Plain actions get a muted icon beside normal text. Delete colours both the icon and the
        // text with the danger colour.
        val iconTint = if (pinStyle) color else if (a == TaskAction.Delete) color else c.muted
        // big sets the sheet sizing: 50dp rows and larger icons and text. The compact popup uses
        // 44dp rows.
        Row(
            Modifier.fillMaxWidth().heightIn(min = if (big) 50.dp else 44.dp)
                .clip(RoundedCornerShape(if (big) 14.dp else 11.dp))
                // Today-related rows get a faint notice-coloured fill; others are transparent.
                .background(if (pinStyle) c.notice.copy(alpha = 0.12f) else c.surface.copy(alpha = 0f))
                // "Today is full" is only a notice and cannot be tapped.
                .clickable(enabled = a != TaskAction.TodayFull) { onAction(a) }
                .padding(horizontal = if (big) 14.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (big) 14.dp else 12.dp)
        ) {
            Icon(icon, null, Modifier.size(if (big) 20.dp else 18.dp), tint = iconTint)
            Text(label, color = color, fontSize = if (big) 15.sp else 14.sp, fontWeight = if (pinStyle) FontWeight.SemiBold else FontWeight.Normal, fontFamily = sans)
        }
    }
}
/**
 * The shadow comes before the clip, so it is drawn outside the rounded shape rather than cut off
 * by it.
 */
private fun Modifier.shadowCard(c: SoftphoneColors, radius: Int = 12) =
    this.shadow(16.dp, RoundedCornerShape(radius.dp))
        .clip(RoundedCornerShape(radius.dp)).background(c.raised).border(1.dp, c.borderSoft, RoundedCornerShape(radius.dp))

@Composable
private fun Button(
  text: String,
  background: Color,
  foreground: Color,
  enabled: Boolean = true,
  onClick: () -> Unit
) {
  // The alpha sits after the background in the chain, so a disabled button dims its label but
  // keeps its fill at full colour.
  Box(
    modifier = Modifier
      .heightIn(min = 44.dp)
      .clip(shape = RoundedCornerShape(size = 22.dp))
      .background(color = background)
      .alpha(alpha = if (enabled) 1f else 0.5f)
      .clickable(enabled = enabled, onClick = onClick)
      .padding(horizontal = 18.dp),
    contentAlignment = Alignment.Center
  ) {
    Text(
      text = text, color = foreground, fontSize = 14.sp,
      fontWeight = FontWeight.Bold, fontFamily = sans, maxLines = 1
    )
  }
}

@Composable
private fun Choice(c: SoftphoneColors, text: String, on: Boolean, onClick: () -> Unit) {
  // The outer selectable draws no indication; the shared interaction source
  // drives the indication on the clipped chip instead, so the touch feedback
  // follows the chip's rounded shape.
  val press = remember { MutableInteractionSource() }
  Box(
    modifier = Modifier
      .heightIn(min = 44.dp)
      .selectable(
        selected = on, interactionSource = press, indication = null,
        role = Role.RadioButton, onClick = onClick,
      ),
    contentAlignment = Alignment.Center
  ) {
    // A selected chip uses the chip background, chip border and accent text.
    Text(
      text = text,
      modifier = Modifier
        .clip(RoundedCornerShape(15.dp))
        .indication(press, LocalIndication.current)
        .background(
          if (on) c.chipBackground else c.surface,
          RoundedCornerShape(15.dp)
        )
        .border(
          1.dp, if (on) c.chipBorder else c.border,
          RoundedCornerShape(15.dp)
        )
        .padding(horizontal = 12.dp, vertical = 6.dp),
      color = if (on) c.accent else c.text,
      fontSize = 13.sp,
      fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
      fontFamily = sans,
      maxLines = 1
    )
  }
}

/**
 * The day count from epochDay is moved by days, converted to milliseconds at 86,400,000 per day,
 * and passed to localDateOf for formatting. Adding 7 adds 604,800,000 ms.
 */
private fun plusDays(date: String, days: Int): String =
  localDateOf((epochDay(date) + days) * 86_400_000L)

@Composable
private fun GiveDialog(tasks: TaskState, c: SoftphoneColors, row: TaskRow, onClose: () -> Unit) {
    // The people roster, loaded once per account.
    LaunchedEffect(row.account) { tasks.loadPeople(row.account) }
    // The search text is kept across roster loads, so it survives the roster arriving.
    val search = remember { mutableStateOf("") }
    // The roster is read for the row's account from tasks.people on each recomposition. It stays
    // null until loadPeople stores it.
    val people = tasks.people[row.account]
    // Focus the search field when the roster is long enough to need one.
    val first = remember { FocusRequester() }
    // Searching turns on only once a roster of more than eight people is present.
    val searching = people != null && people.size > 8
    // Focuses the search field when it appears after the roster loads. Any failure to focus is
    // ignored.
    LaunchedEffect(searching) { if (searching) runCatching { first.requestFocus() } }

    // The search field becomes the dialog's focus target only while it is shown. Otherwise the
    // scrim takes focus.
    Dialog(c, onClose, if (searching) first else null) {
        giveDialogContent(c, row, people, searching, first, search, tasks, onClose)
    }
}

@Composable
private fun NewListDialog(tasks: TaskState, c: SoftphoneColors, account: String, onClose: () -> Unit) {
    // The name starts empty, and it is remembered for as long as the dialog stays in composition.
    val name = remember { mutableStateOf("") }
    // The heading names the company, and falls back to the account id when that account has no
    // entry in tasks.lists.
    val company = tasks.lists.firstOrNull { it.account == account }?.company ?: account
    val first = remember { FocusRequester() }
    // The name field is the focus target, so typing can start as soon as the dialog opens.
    Dialog(c, onClose, first) {
        newListDialogContent(c, company, first, name, onClose, tasks, account)
    }
}

/** Body of the sheet for one task row: its title and the actions available for the row. */
@Composable
private fun ColumnScope.rowSheet(row: TaskRow, c: SoftphoneColors, tasks: TaskState, ui: TasksUi) {
    // Sheet heading: the task title in bold, cut to two lines.
    Text(row.task.title, Modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp), color = c.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = sans, maxLines = 2, overflow = TextOverflow.Ellipsis)
    // The sheet uses the large action rows. Actions are worked out afresh from the row as looked
    // up in TasksScreen.
    ActionItems(c, actionsFor(tasks, row), true, remember(tasks, row) { { a: TaskAction -> act(tasks, ui, row, a) } })
}

/** Marks a region as a polite live region so TalkBack announces it when its
 *  content changes. */
private fun SemanticsPropertyReceiver.politeLiveRegion() {
    // A polite region is announced after current speech rather than interrupting it.
    liveRegion = LiveRegionMode.Polite
}

// Dashed rounded outline drawn behind a spot in the given edge color.
private fun DrawScope.drawSpotRing(edge: Color) {
    // 14dp corners and a 1dp hairline stroke, with 6dp dashes and 4dp gaps, all converted to
    // pixels for the current density.
    val r = CornerRadius(14.dp.toPx())
    val hair = 1.dp.toPx()
    val dash = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
    drawRoundRect(
        color = edge,
        cornerRadius = r,
        style = Stroke(width = hair, pathEffect = dash),
    )
}

/** Completes the row on the spot and offers it for undo. */
private fun completeWithUndo(tasks: TaskState, row: TaskRow, ui: TasksUi) {
    // Used by the tick box. TodayCard repeats the same two steps in its own Done lambda.
    tasks.complete(row)
    ui.undo = row
}

/** Gives the "complete" control a label that names the task. */
private fun Modifier.markDoneDescription(task: PhoneTask) = semantics {
    // Screen readers hear the task's title with the tick box, not only its checkbox role.
    contentDescription = "Done: ${task.title}"
}

@Composable
private fun BoxScope.sheetScrim(
    c: SoftphoneColors,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Pinned to the bottom, full width, up to 620dp tall. It scrolls inside that limit, and
    // keepTaps stops taps inside from closing it.
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .heightIn(max = 620.dp)
            .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
            .background(c.raised)
            .border(1.dp, c.borderSoft, RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
            .keepTaps()
            .verticalScroll(rememberScrollState())
            .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 26.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A 40 by 4dp rounded bar centred at the top as the sheet's grab handle. It has no drag
        // behaviour.
        Box(
            Modifier
                .align(Alignment.CenterHorizontally)
                .padding(bottom = 10.dp)
                .size(width = 40.dp, height = 4.dp)
                .background(c.borderSoft, RoundedCornerShape(2.dp)),
        )
        content()
    }
}

@Composable
private fun BoxScope.dialogScrim(
    c: SoftphoneColors,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Centred, with 16dp of padding before the 440dp width cap, so on a narrow screen the card
    // keeps a margin. It scrolls past 640dp of height.
    Column(
        modifier = Modifier
            .align(Alignment.Center)
            .padding(16.dp)
            .widthIn(max = 440.dp)
            .fillMaxWidth()
            .heightIn(max = 640.dp)
            .shadowCard(c, radius = 16)
            .keepTaps()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * Marks the task dialog as no longer alive once it leaves composition.
 */
private fun DisposableEffectScope.taskDialogOnDispose(alive: MutableState<Boolean>) =
    onDispose { alive.value = false }

@Composable
private fun FlowRowScope.dateChoices(c: SoftphoneColors, today: String, due: MutableState<String>) {
    // Blank text, including only spaces, counts as No date.
    val blank = due.value.isBlank()
    // The clear action takes no keys because it always writes the empty string.
    Choice(c, "No date", blank, remember { { due.value = "" } })
    val onToday = remember(today) { { due.value = today } }
    // A chip is marked selected when the due text equals its date exactly. A typed date that
    // matches tomorrow lights Tomorrow.
    Choice(c, "Today", due.value == today, onToday)
    // Tomorrow and Next week are worked out from today on each recomposition, and their click
    // lambdas are rebuilt only when those dates change.
    val tomorrow = plusDays(today, 1)
    val onTomorrow = remember(tomorrow) { { due.value = tomorrow } }
    Choice(c, "Tomorrow", due.value == tomorrow, onTomorrow)
    val nextWeek = plusDays(today, 7)
    val onNextWeek = remember(nextWeek) { { due.value = nextWeek } }
    Choice(c, "Next week", due.value == nextWeek, onNextWeek)
}

@Composable
private fun FlowRowScope.listChoices(
    c: SoftphoneColors,
    choices: List<Pair<ListRef.List, String>>,
    list: MutableState<ListRef.List?>
) {
    // No list is selected while the state is null, which is how TaskDialog starts when adding from
    // a smart view.
    Choice(c, "No list", list.value == null, remember { { list.value = null } })
    for ((ref, name) in choices) {
        // Each choice's click lambda is remembered per ref and stores that ref as the chosen list.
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
    // Set before any checks, so a rejected tap still makes the title error appear.
    tried.value = true
    // Nothing is sent unless the title has non-space text, the date is valid or blank, and no save
    // is already running.
    if (!title.value.isBlank() && !badDate && !saving) {
        // Notes and due date are trimmed, and empty results are sent as null rather than as empty
        // strings.
        val n: String? = notes.value.trim().takeIf { it.isNotBlank() }
        val d: String? = due.value.trim().takeIf { it.isNotBlank() }
        // A null row means add. The list, trimmed title, close callback, notes and due date go to
        // tasks.add.
        if (row == null) {
            // Started on this tap's thread, so the add is marked in flight before a second tap.
            tasks.calls.launch(start = CoroutineStart.UNDISPATCHED) { tasks.add(list.value, title.value.trim(), closeIfStillOpen, n, d) }
        } else {
            val s = title.value
            // Without list choices the task keeps the list it already had
            val listId: Int? = if (choices.isEmpty()) {
                // With no list choices shown, the task keeps the list id it already has.
                row.task.listId
            } else {
                // When choices are shown, No list sends null, which takes the task out of its
                // list.
                list.value?.id
            }
            // The dialog closes only from the completion callback, and only if it is still on
            // screen by then.
            tasks.edit(row, s, listId, n, d) {
                closeIfStillOpen()
            }
        }
    }
}

@Composable
private fun ColumnScope.newListDialogContent(
    c: SoftphoneColors,
    company: String,
    first: FocusRequester,
    nameState: MutableState<String>,
    onClose: () -> Unit,
    tasks: TaskState,
    account: String,
) {
    // The heading and company line tell the user which company's account the new list is created
    // under.
    Text("New list", color = c.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = sans)
    // The company here is the name NewListDialog worked out, or the account id when no name was
    // found.
    Text("Shared with everyone at $company", color = c.muted, fontSize = 13.sp, fontFamily = sans)
    Spacer(Modifier.height(12.dp))
    // Typing goes through onNameChange, which enforces the 80-character limit.
    Field(nameState.value, { onNameChange(nameState, it) }, "List name", c, focus = first)
    Spacer(Modifier.height(18.dp))
    Row(
        Modifier.align(Alignment.End),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Cancel closes the dialog without creating anything. The typed name is lost with the
        // dialog's state.
        Button("Cancel", c.surface, c.text, onClick = onClose)
        // Create stays disabled while the name is empty or only whitespace, so createNewList is
        // reached from here only with a non-blank name. It gets onClose so it can close the dialog
        // itself.
        Button(
            "Create",
            c.fill,
            c.onFill,
            enabled = nameState.value.isNotBlank(),
            onClick = { createNewList(tasks, account, onClose, nameState) },
        )
    }
}

/**
 * Empty space after the last narrow row, so the final item is not flush against the bottom edge.
 */
private val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(72.dp))
}
