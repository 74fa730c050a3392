package ca.ls3.softphone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.ListRef
import kotlinx.coroutines.delay

private val DATE = Regex("\\d{4}-\\d{2}-\\d{2}")

@Composable
fun TasksScreen(state: AppState, wide: Boolean) {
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
        // Returning here skips every effect below, so nothing polls or syncs when there is no
        // TaskState.
        return
    }

    // Keyed on the calling identity and the account list, so a change to either re-syncs before
    // the list is refreshed. The sync runs first so the refresh sees the updated accounts.
    LaunchedEffect(state.callingAs, state.accounts) {
        state.syncTasks()
        tasks.refresh()
    }
    val ui = remember { TasksUi() }
    // Switching lists resets the filter.
    LaunchedEffect(tasks.selected) { ui.filter = Filter.Everyone }
    // The undo bar lapses five seconds after a completion. While a dialog or sheet is open
    // the timer stands off; it starts again once nothing is open.
    val undoHidden = ui.anyOpen()
    // Keyed on both the pending undo and whether a panel is open. A new completion restarts the
    // full five seconds. Opening a panel cancels the pending delay, and closing it starts a fresh
    // five seconds rather than the remainder.
    LaunchedEffect(ui.undo, undoHidden) {
        if (ui.undo != null && !undoHidden) {
            delay(5_000)
            ui.undo = null
        }
    }
    // Once a minute, let the tasks re-check the date so "today" follows midnight.
    LaunchedEffect(tasks) {
        while (true) {
            delay(60_000)
            tasks.refreshOnNewDay()
        }
    }

    // Poll only while the soft-phone is shown, and skip a refresh while a dialog or sheet is
    // open. After being hidden, refresh at once on return, then every 20 seconds.
    var wasHidden by remember { mutableStateOf(false) }
    // wasHidden lives outside the effect so it survives the restart caused by the shown key.
    // Without it, a return to view would wait a full interval before the first refresh.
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
        // ui.anyOpen() is read at each tick rather than used as a key, so opening a dialog skips
        // that refresh without resetting the 20-second interval. When shown turns false, the key
        // change cancels this loop.
        while (true) {
            delay(20_000)
            if (state.shown && !ui.anyOpen()) {
                tasks.refresh()
            }
        }
    }

    // Back closes the open panels rather than the whole screen, where the platform has a back handler.
    Platform.backHandler?.invoke(ui.anyOpen()) { ui.closeAll() }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (wide) {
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
                    ListsPane(tasks, c, onSelect = { tasks.select(it) }, onAdd = { ui.newListFor = it })
                }

                Box(Modifier.width(1.dp).fillMaxHeight().background(c.border))

                // Right pane: header and notes, then today's section and the selected list's rows.
                Column(
                    Modifier.weight(1f).fillMaxHeight().padding(horizontal = 26.dp, vertical = 20.dp),
                ) {
                    MainHeader(tasks, c, ui)
                    Spacer(Modifier.height(14.dp))
                    Notes(tasks, c)
                    if (!tasks.ready) {
                        SignInHint(c)
                    } else {
                        // The Today section appears only once at least one list exists.
                        if (hasLists(tasks)) {
                            TodaySection(state, tasks, ui, wide = true)
                            Spacer(Modifier.height(14.dp))
                        }
                        if (tasks.selected != ListRef.Today) {
                            val rows = filtered(tasks, ui.filter)
                            RowsHeader(tasks, c, ui, wide = true)
                            // EmptyRows sits above the empty LazyColumn, which still takes the
                            // remaining height.
                            if (rows.isEmpty()) EmptyRows(tasks, c, ui, wide = true)
                            LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                // Rows are keyed by task key so row state follows the task when
                                // the list reorders. Keys must be unique within rows, or
                                // LazyColumn rejects the list.
                                items(rows, key = { it.key }) { TaskRowUi(it, state, tasks, ui, wide = true) }
                            }
                        }
                    }
                }
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                // Compact header: the lists button opens the mobile lists panel, new is a plus.
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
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
                    Spacer(Modifier.weight(1f))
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
                    // The Today list has no rows of its own. Its tasks come through TodaySection,
                    // and the link to schedule a new one takes the place of the rows.
                    val rows = if (tasks.selected == ListRef.Today) emptyList() else tasks.shownTasks
                    LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        if (hasLists(tasks)) {
                            item { TodaySection(state, tasks, ui, wide = false); Spacer(Modifier.height(10.dp)) }
                        }
                        if (tasks.selected != ListRef.Today) {
                            item { RowsHeader(tasks, c, ui, wide = false) }
                            if (rows.isEmpty()) item { EmptyRows(tasks, c, ui, wide = false) }
                            items(rows, key = { it.key }) { TaskRowUi(it, state, tasks, ui, wide = false) }
                        } else {
                            item { NewScheduledLink(tasks, c, ui) }
                        }
                    }
                }
            }
        }

        // Task actions open as a bottom sheet, on the narrow layout only.
        if (!wide) {
            ui.menu?.let { picked ->
                val row = (tasks.shownTasks + tasks.today).firstOrNull { it.key == picked.key } ?: picked
                Sheet(c, onClose = { ui.closeMenu() }) { TaskActionsSheet(row, c, tasks, ui) }
            }
        }
        // List picker for the narrow layout; the wide layout shows ListsPane in its left pane.
        if (ui.picker) {
            // Picking a list also closes the picker. Adding a list leaves the picker open, and
            // NewListDialog, drawn later in this Box, appears above it.
            Sheet(c, onClose = { ui.picker = false }) { ListsPane(tasks, c, onSelect = { tasks.select(it); ui.picker = false }, onAdd = { ui.newListFor = it }, modifier = Modifier.sheetPanel()) }
        }
        // Edit, new, give, delete.
        ui.edit?.let { t -> TaskDialog(state, tasks, t) { ui.edit = null } }
        if (ui.adding) TaskDialog(state, tasks, null) { ui.adding = false }
        ui.give?.let { t -> GiveDialog(tasks, c, t) { ui.give = null } }
        ui.delete?.let { t ->
            Dialog(c, onClose = { ui.delete = null }) {
                DialogTitle(c, "Delete this task?")
                Spacer(Modifier.height(8.dp))
                Text("“${t.task.title}” will be removed from Nextcloud.", color = c.muted, fontSize = 13.sp, fontFamily = sans)
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (tasks.writesBlocked) BlockedReason(c)
                    Spacer(Modifier.weight(1f))
                    // The dialog is dismissed before the delete is issued. Confirm stays disabled
                    // while writes are blocked, and BlockedReason explains why.
                    DialogActions(c, onCancel = { ui.delete = null }, confirmLabel = "Delete", confirmColor = c.red, confirmEnabled = !tasks.writesBlocked) { ui.delete = null; tasks.delete(t) }
                }
            }
        }
        ui.newListFor?.let { accountId ->
            NewListDialog(tasks, c, accountId) { ui.newListFor = null }
        }
        // Hidden while any panel is open, matching the timer, which is also held back then.
        ui.undo?.takeIf { !ui.anyOpen() }?.let { t ->
            Row(
                Modifier.align(Alignment.BottomCenter).padding(16.dp)
                    .widthIn(max = 460.dp).shadowCard(c)
                    // The undo bar is a transient status, not a dialog, so it is announced
                    // as a polite live region.
                    .semantics { liveRegion = LiveRegionMode.Polite }
                    .padding(start = 16.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Done: ${t.task.title}", color = c.text, fontSize = 14.sp, fontFamily = sans, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.width(8.dp))
                // The 44dp minimum height keeps the touch target usable. The bar is cleared at
                // once instead of waiting for the timer.
                Box(Modifier.heightIn(min = 44.dp).clip(RoundedCornerShape(10.dp)).clickable { tasks.undoDone(t); ui.undo = null }.padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
                    Text("Undo", color = c.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = sans)
                }
            }
        }
    }
}
