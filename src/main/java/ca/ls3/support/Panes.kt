/*
 * Four full-screen panes drawn on the card colour: picking someone for a new direct message,
 * broadcasting one text to providers and their sub-companies, an admin's list of managed people
 * with a per-person channel editor, and the group flows. Each pane is opened and closed through
 * AppState fields (dmPickerOpen, broadcastOpen, personOpen, or the groups model). Each reads its
 * lists from AppState or state.groups, and hands row drawing to small helper classes built on each
 * composition. Server work goes through AppState or state.groups methods, except the broadcast,
 * which is launched on state.scope.
 */
package ca.ls3.support

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.connect2x.trixnity.core.model.RoomId
import kotlinx.coroutines.launch

/**
 * Shared row padding. Some panes extend it, for example with horizontal scrolling for the pill
 * rows.
 */
private val pad = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)

/** The people one can start a direct conversation with, everyone or one company's. */
@Composable
internal fun NewDmPane(state: AppState) {
    val p = LocalPalette.current
    var filter by remember { mutableStateOf("") }
    // Reloads the people whenever the chosen company changes. Null stands for everyone, and
    // nothing loads without a client.
    LaunchedEffect(state.dmPickerCompany) { state.client?.let { state.loadPeopleFor(it, state.dmPickerCompany) } }
    Column(Modifier.fillMaxSize().background(p.card)) {
        PaneHeader("New message") { state.dmPickerOpen = false }
        // The company pills appear only when there is more than one company to choose from.
        if (state.companies.size > 1) Row(pad.horizontalScroll(rememberScrollState())) {
            Pill("Everyone", state.dmPickerCompany == null) { state.dmPickerCompany = null }
            state.companies.forEach { co -> Pill(co.name, state.dmPickerCompany == co) { state.dmPickerCompany = co } }
        }
        PlainField(filter, { filter = it }, "Search people", pad)
        state.dmError?.let { Note(it, p.bad) }
        if (state.busy) Note("Starting the conversation…")
        // Matches the untrimmed filter against name or place, ignoring case.
        val shown = state.people.filter { filter.isBlank() || it.name.contains(filter, true) || it.where.contains(filter, true) }
        val row = NewDmPaneItem(shown, state, p)
        // An empty people list is read as still loading; a loaded list with no hits says nobody
        // matches.
        if (shown.isEmpty()) Note(if (state.people.isEmpty()) "Loading people…" else "Nobody matches.")
        // Rows are keyed by full user id.
        LazyColumn(Modifier.weight(1f)) { items(shown.size, { shown[it].id.full }) { row(this, it) } }
    }
}

/** One message sent to the chosen providers and sub-companies, each to its first channel. */
@Composable
internal fun BroadcastPane(state: AppState) {
    val p = LocalPalette.current
    var text by remember { mutableStateOf("") }
    // Maps a channel room's full id to whether it is ticked. Unticked entries can stay in the map
    // as false, so only true values count.
    val chosen = remember { mutableStateMapOf<String, Boolean>() }
    Column(Modifier.fillMaxSize().background(p.card)) {
        PaneHeader("Broadcast to providers") { state.broadcastOpen = false }
        PlainField(text, { text = it }, "Message to send", pad, singleLine = false)
        LazyColumn(Modifier.weight(1f)) {
            providers(state).forEach { prov ->
                val subs = state.companies.filter { it.parentId == prov.spaceId.full }
                // Each company contributes only its first channel, and a company with no channels
                // gets no row.
                val rows = (listOf(prov) + subs).mapNotNull { co -> co.channels.firstOrNull()?.let { co to it } }
                val content = BroadcastPaneItemContent(rows, chosen, prov.spaceId.full, rows.map { it.second.roomId.full }, p, state, subs.isEmpty(), prov.name)
                items(rows.size) { with(content) { Content(it) } }
            }
        }
        state.broadcastResult?.let { Note(it) }
        // The ticked room ids; their count labels the send button.
        val rooms = chosen.filterValues { it }.keys.map(::RoomId)
        Box(Modifier.padding(16.dp)) {
            PlainButton("Send to ${rooms.size}", {
                val c = state.client
                val t = text.trim()
                // The text is captured before the field is cleared, and the send is launched on
                // state.scope rather than tied to this pane. Without a client the tap does nothing
                // and the text stays.
                if (c != null) { text = ""; state.scope.launch { AppStateBroadcast(rooms, state, c, t)() } }
            }, text.isNotBlank() && rooms.isNotEmpty(), strong = true)
        }
    }
}

/** The people an admin manages, and one person's details. */
@Composable
internal fun PeoplePane(state: AppState, onClose: () -> Unit) {
    val p = LocalPalette.current
    // Refreshes the managed list once each time the pane opens.
    LaunchedEffect(Unit) { state.refreshManage() }
    Column(Modifier.fillMaxSize().background(p.card)) {
        // Also closes the person view, so reopening starts at the list.
        PaneHeader("People") { state.personOpen = null; onClose() }
        state.manageErr?.let { Note(it, p.bad) }
        state.manageMsg?.let { Note(it) }
        val m = state.personOpen
        if (m != null) Column(pad, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Avatar(m.name, false, 56.dp)
            Text(m.name, color = p.ink, fontSize = 17.sp, fontWeight = Wt.semiBold)
            Text(m.role.replaceFirstChar { it.uppercase() } + " · " + m.email, color = p.muted, fontSize = 13.sp)
            // An account that is switched off reads as such, even when it is also not connected.
            Text(when { !m.active -> "Switched off"; !m.connected -> "Not connected yet"; else -> "Connected" }, color = p.ink, fontSize = 13.sp)
            // An editable copy of the person's company-to-channel map. It is keyed on the person's
            // id, so another person starts from their own map. Ticks are kept here until Save.
            val where = remember(m.id) { mutableStateMapOf<Int, Set<Int>>().apply { putAll(m.where) } }
            state.managedCompanies.forEach { co ->
                Text(co.name, color = p.ink, fontSize = 14.sp, fontWeight = Wt.medium)
                co.channels.forEach { (id, name) ->
                    val on = id in where[co.id].orEmpty()
                    val flip = PeoplePaneToggleWhere(where, co, on, id)
                    Row(Modifier.clickable(onClick = flip), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(on, { flip() }); Text(name, color = p.ink, fontSize = 13.sp)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Sends a snapshot copy of the edited map.
                PlainButton("Save", { state.savePerson(m, where.toMap()) }, strong = true)
                // Returns to the list without saving; leaving this branch drops the edited copy.
                PlainButton("All people", { state.personOpen = null })
            }
        } else {
            val list = state.managed
            val row = PeoplePaneItemContent(list, state, p)
            LazyColumn(Modifier.weight(1f)) {
                items(list.size, PeoplePaneKey({ (it as AppState.ManagedPerson).id }, list), PeoplePaneContentType(PeoplePaneNoContentType, list)) { row(this, it) }
            }
        }
    }
}

/** The group flows: start a group or sub-group, browse and join public groups, add people. */
@Composable
internal fun GroupSheet(state: AppState) {
    val g = state.groups
    val p = LocalPalette.current
    val sub = g.subFor
    val new = g.pane == GroupPane.New
    Column(Modifier.fillMaxSize().background(p.card)) {
        // The title follows the same precedence as the body: a pending sub-group beats the pane
        // mode, then New, then Browse. Anything else is adding people.
        PaneHeader(when { sub != null -> "New sub-group"; new -> "New group"; g.pane == GroupPane.Browse -> "Browse groups"; else -> "Add people" }) {
            // Closing also clears subFor, so the next open is not stuck in the sub-group form.
            g.subFor = null; g.close()
        }
        g.error?.let { Note(it, p.bad) }
        when {
            sub != null -> {
                // Remembered inside this branch, so the typed name is lost when the form goes
                // away.
                var name by remember { mutableStateOf("") }
                PlainField(name, { name = it }, "Sub-group name", pad)
                Box(pad) { PlainButton("Create", { g.createSub(sub, name) }, name.isNotBlank() && !g.busy, strong = true) }
            }
            g.pane == GroupPane.Browse -> LazyColumn(Modifier.weight(1f)) {
                g.browseTargets().forEach { co ->
                    item { Note(co.name) }
                    val list = g.browse[co.id].orEmpty()
                    // Keys join company and group ids, so the same group id in two companies stays
                    // unique.
                    items(list, { "${co.id}/${it.id}" }) { pg ->
                        Row(pad, verticalAlignment = Alignment.CenterVertically) {
                            Text("${pg.name} · ${pg.members} members", Modifier.weight(1f), color = p.ink, fontSize = 14.sp)
                            PlainButton("Join", { g.join(co.id, pg) }, !g.busy)
                        }
                    }
                    if (list.isEmpty()) item { Note("No public groups to join.") }
                }
            }
            else -> {
                if (new) {
                    // The company pills are hidden when the pane's company is fixed. Choosing a
                    // company empties the picked people and loads that company's people.
                    if (!g.paneFixed) Row(pad.horizontalScroll(rememberScrollState())) {
                        g.startable().forEach { co -> Pill(co.name, g.paneCompany == co.id) { g.paneCompany = co.id; g.draftPeople = emptyList(); g.loadPeople(co.id) } }
                    }
                    PlainField(g.draftName, { g.draftName = it }, "Group name", pad)
                    Row(pad) { listOf("private" to "Invited people only", "public" to "Anyone in the company").forEach { (v, l) -> Pill(l, g.draftVisibility == v) { g.draftVisibility = v } } }
                }
                // The signed-in user is left out of the people to pick.
                val people = g.people[g.paneCompany].orEmpty().filter { it.mxid != state.userId }
                LazyColumn(Modifier.weight(1f)) {
                    items(people, { it.id }) { gp ->
                        val on = gp in g.draftPeople
                        // The row and the checkbox share the same toggle, so either one adds or
                        // removes the person.
                        Row(Modifier.fillMaxWidth().clickable { g.draftPeople = if (on) g.draftPeople - gp else g.draftPeople + gp }.padding(horizontal = 8.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(on, { g.draftPeople = if (on) g.draftPeople - gp else g.draftPeople + gp })
                            Text(gp.name, Modifier.weight(1f), color = p.ink, fontSize = 14.sp)
                            Text(gp.role, color = p.faint, fontSize = 12.sp)
                        }
                    }
                }
                val ids = g.draftPeople.map { it.id }
                Box(Modifier.padding(16.dp)) {
                    // Create needs a name and a company. Add needs at least one picked person, and
                    // does nothing without paneRoom.
                    if (new) PlainButton("Create group", { g.paneCompany?.let { g.create(it, g.draftName, g.draftVisibility, ids) } },
                        !g.busy && g.draftName.isNotBlank() && g.paneCompany != null, strong = true)
                    else PlainButton("Add ${ids.size}", { g.paneRoom?.let { g.add(RoomId(it), ids) } }, !g.busy && ids.isNotEmpty(), strong = true)
                }
            }
        }
    }
}
