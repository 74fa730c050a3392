/*
 * Draws the support desk from the shared state.desk object. DeskList shows filter pills, a search
 * field and the roster; picking a row calls d.open. DeskSession then draws that session's header
 * actions and conversation, and DeskPanel shows its requests, device, customer, account linking
 * and review cards. The composables keep no data of their own beyond small form fields. Every
 * action goes through a desk method, and while d.busy is true the action buttons are disabled.
 * Which parts show depends on desk fields such as filter, openId, panelOpen, sidePanel, asking and
 * reviewForm, which the actions change.
 */
package ca.ls3.support

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The support team's sessions: search, a filter and the roster. */
@Composable
internal fun DeskList(state: AppState) {
    val d = state.desk
    val p = LocalPalette.current
    Column {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp)) {
            // Each pill is a filter key and its label. The count comes from the whole roster:
            // "all" is its size, "wants_person" counts d.waits, "mine" counts own sessions, and
            // any other key (here "ai") is left to d.count. Tapping a pill stores its key in
            // d.filter.
            listOf("all" to "All", "wants_person" to "Waiting", "mine" to "Mine", "ai" to "Assistant").forEach { (k, l) ->
                val n = when (k) { "all" -> d.sessions.size; "wants_person" -> d.sessions.count(d::waits); "mine" -> d.sessions.count { it.mine }; else -> d.count(k) }
                Pill("$l $n", d.filter == k) { d.filter = k }
            }
        }
        // Typed text goes to d.search. The list below comes from d.shown(), so both filtering and
        // searching happen in the desk state, not here.
        PlainField(d.query, d::search, "Search sessions", Modifier.fillMaxWidth().padding(10.dp, 6.dp))
        val shown = d.shown()
        // The empty note sits above the list, and the LazyColumn is still composed, so it keeps
        // its weighted space.
        if (shown.isEmpty()) Note("No sessions.")
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by session id, so each row keeps its identity when the roster
            // reorders or refreshes.
            items(shown, { it.id }) { s ->
                Row(Modifier.fillMaxWidth().background(if (d.openId == s.id) p.select else Color.Transparent).clickable { d.open(s) }
                    .padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Sessions with a blank name fall back to their label, both here and in the
                    // title below.
                    Avatar(s.name.ifBlank { s.label }, false, 34.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(s.name.ifBlank { s.label }, color = p.ink, fontSize = 14.sp, fontWeight = Wt.medium, maxLines = 1)
                        // The subtitle joins the status text, the open request's second value and
                        // the city. Nulls are dropped, and a blank city is turned into null so no
                        // stray separator appears. For example, status "ai" with no open request
                        // and no city gives "With the assistant". The text turns to the notice
                        // colour when d.waits holds.
                        Text(listOfNotNull(statusText(s), s.openRequest?.second, s.city.ifBlank { null }).joinToString(" · "),
                            color = if (d.waits(s)) p.notice else p.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    if (d.unread(s)) Box(Modifier.size(8.dp).clip(CircleShape).background(p.notice))
                }
            }
        }
        // The button shows only while some session in d.everyHome is unread, not just one in the
        // filtered list.
        if (d.everyHome.any(d::unread)) Box(Modifier.padding(10.dp)) { PlainButton("Mark all read", d::markAllRead) }
    }
}

/**
 * Maps a status code to words. "staff" reads "With you" for own sessions, otherwise the assignee
 * or "the team" when none is set. Unknown codes keep their text with underscores as spaces, so
 * "on_hold" becomes "on hold". The review suffix is appended after the when, so it applies to
 * every status.
 */
private fun statusText(s: SupportSession) = when (s.status) {
    "wants_person" -> "Wants a person"
    "staff" -> if (s.mine) "With you" else "With ${s.assigned ?: "the team"}"
    "ai" -> "With the assistant"
    else -> s.status.replace('_', ' ')
} + if (s.review.isNotEmpty()) " · review waiting" else ""

/** An open session: its conversation with the take-over and hand-back actions, and the details panel. */
@Composable
internal fun DeskSession(state: AppState, wide: Boolean) {
    val d = state.desk
    val p = LocalPalette.current
    // The session is first looked up in the roster by openId, then taken from the loaded detail.
    // If neither has it, nothing is drawn.
    val s = d.session(d.openId) ?: d.detail?.session ?: return
    // Wide layouts keep the panel beside the conversation and use d.sidePanel. Narrow layouts use
    // d.panelOpen, and the panel replaces the conversation.
    val panel = if (wide) d.sidePanel else d.panelOpen
    Row(Modifier.fillMaxSize()) {
        // On a narrow layout with the panel open, the conversation column is skipped and the panel
        // takes the full weight instead.
        if (wide || !panel) Column(Modifier.weight(1f).fillMaxHeight()) {
            Row(Modifier.fillMaxWidth().background(p.card).padding(6.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (!wide) IconButton(d::close) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = p.ink) }
                Column(Modifier.weight(1f).padding(start = 8.dp)) {
                    Text(s.name.ifBlank { s.label }, color = p.ink, fontSize = 16.sp, fontWeight = Wt.semiBold, maxLines = 1)
                    Text(listOf(s.label, statusText(s)).joinToString(" · "), color = p.muted, fontSize = 12.sp, maxLines = 1)
                }
                // A waiting session shows both "Mark handled" and "Take over", because only
                // "staff" reaches the hand-back branch. Any other status shows "Take over" alone.
                if (s.status == "wants_person") PlainButton("Mark handled", { d.markHandled(s.id) }, !d.busy)
                if (s.status == "staff") PlainButton("Hand back", { d.handBack(s.id) }, !d.busy)
                else PlainButton("Take over", { d.takeOver(s.id) }, !d.busy, strong = true)
                // The same button toggles the side panel when wide and only opens the panel when
                // narrow. Closing is done from the panel's own button.
                PlainButton("Details", { if (wide) d.toggleSidePanel() else d.panelOpen = true })
            }
            d.error?.let { Note(it, p.bad) }
            // The header above stands in for the channel view's own header, hence header = false.
            Box(Modifier.weight(1f)) { ChannelView(state, wide, header = false) }
        }
        // Wide layouts give the panel a fixed width; narrow ones let it fill the row.
        if (panel) DeskPanel(state, s, if (wide) Modifier.width(330.dp) else Modifier.weight(1f))
    }
}

@Composable
private fun DeskPanel(state: AppState, s: SupportSession, modifier: Modifier) {
    val d = state.desk
    val p = LocalPalette.current
    // Detail loaded for a different session is ignored, so switching sessions shows "Loading…"
    // rather than the previous customer.
    val det = d.detail?.takeIf { it.session.id == s.id }
    // The account field is seeded from the session and reset whenever the session id changes.
    var account by remember(s.id) { mutableStateOf(s.account) }
    Column(modifier.fillMaxHeight().background(p.card).verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Details", Modifier.weight(1f), color = p.ink, fontSize = 16.sp, fontWeight = Wt.semiBold)
            // Clears panelOpen when it is set, otherwise toggles the side panel, so one button
            // closes the panel in either layout.
            PlainButton("Close", { if (d.panelOpen) d.panelOpen = false else d.toggleSidePanel() })
        }
        // Leaves the column right after the loading note, so none of the sections below are drawn
        // until detail arrives.
        if (det == null) return@Column Note("Loading…", null, Modifier)
        Heading("Requests")
        det.requests.forEach { r ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("#${r.n} ${r.title}", Modifier.weight(1f), color = p.ink, fontSize = 13.sp)
                // Open requests offer Solve by their number. Closed ones read "Solved", plus " by
                // name" only when solvedBy is non-empty.
                if (r.open) PlainButton("Solve", { d.solve(s.id, r.n) }, !d.busy) else Text("Solved" + r.solvedBy.takeIf { it.isNotEmpty() }?.let { " by $it" }.orEmpty(), color = p.ok, fontSize = 12.sp)
            }
        }
        if (det.requests.isEmpty()) Line("No requests.")
        det.home?.let { h ->
            Heading("Device")
            // The latency suffix appears only when latencyMs is known; for example, 42 gives "… ·
            // online · 42 ms".
            Line("${h.serial} · ${if (h.online) "online" else "offline"}" + (h.latencyMs?.let { " · $it ms" } ?: ""))
            // trim drops the trailing space left when the region is blank.
            Line("Firmware ${h.firmware} · ${h.city} ${h.region}".trim())
            // Each unit's client count is added only when it is known.
            h.units.forEach { u -> Line("${u.name} (${u.role}) · ${if (u.online) "online" else "offline"}" + (u.clients?.let { " · $it clients" } ?: "")) }
            h.problems.forEach { Line("⚠ $it", p.warn) }
        }
        Heading("Customer")
        // The let block ends in an if without else, so it yields Unit rather than null. The
        // fallback line therefore shows only when there is no customer.
        det.customer?.let { cu ->
            Line("${cu.name} · ${cu.account} · ${cu.status}", p.ink)
            // Blank address parts are skipped before joining; if all are blank, Line draws
            // nothing.
            Line(listOf(cu.unit, cu.building, cu.street, cu.city).filter { it.isNotBlank() }.joinToString(", "))
            Line(listOf(cu.phone, cu.email).filter { it.isNotBlank() }.joinToString(" · "))
            if (cu.services.isNotEmpty()) Line("Services: " + cu.services.joinToString(", "))
            if (cu.openTickets > 0) Line("${cu.openTickets} open tickets", p.warn)
            if (cu.note.isNotBlank()) Line(cu.note)
            cu.billing?.let { b ->
                Line("Next bill ${b.nextBillDate}" + (b.monthly?.let { " · $%.2f a month".format(it) } ?: "") + if (b.autopay) " · autopay" else "")
                // A missing past-due amount counts as zero. The line turns red and gains the
                // past-due part only above zero; for example, balance 80 with 20 past due reads
                // "Balance $80.00 · $20.00 past due".
                b.balance?.let { Line("Balance $%.2f".format(it) + (b.pastDue?.takeIf { it > 0 }?.let { " · $%.2f past due".format(it) } ?: ""), if ((b.pastDue ?: 0.0) > 0) p.bad else null) }
            }
            if (cu.link.isNotEmpty()) PlainButton("Open in the CRM", { Platform.openUrl(cu.link) })
        } ?: Line("No customer linked yet.")
        // Linking is offered when the session allows it or no customer is linked yet.
        if (s.assignable || det.customer == null) {
            PlainField(account, { account = it }, "Account number", Modifier.fillMaxWidth())
            // The account is trimmed before it is sent. The button stays disabled while the field
            // is blank or the desk is busy.
            PlainButton("Link the customer", { d.assign(s.id, account.trim()) }, account.isNotBlank() && !d.busy)
        }
        // A pending confirmation applies only to its own session. "Link" repeats d.assign with the
        // typed account and true as the third argument, and "Cancel" clears d.asking.
        d.asking?.takeIf { it.session == s.id }?.let { ask ->
            Line("Link this chat to ${ask.name} (${ask.account})?" + if (ask.new) " This is a new account here." else "", p.ink)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PlainButton("Link", { d.assign(ask.session, ask.typed, true) }, !d.busy, strong = true)
                PlainButton("Cancel", { d.asking = null })
            }
        }
        // The heading shows only when this session has reviews.
        val reviews = d.reviewsOf(s.id)
        if (reviews.isNotEmpty()) Heading("Changes to review")
        reviews.forEach { ReviewCard(state, it) }
    }
}

@Composable
private fun ReviewCard(state: AppState, r: SupportReview) {
    val d = state.desk
    val p = LocalPalette.current
    // The welcome choice starts checked and is kept per review id.
    var welcome by remember(r.id) { mutableStateOf(true) }
    // One note field serves both Reject and "Send the change".
    var note by remember(r.id) { mutableStateOf("") }
    // A local helper that skips empty lists and prices each add-on; for example, a 10.0 monthly
    // add-on reads "Add: name $10.00".
    @Composable fun addons(label: String, list: List<ReviewAddon>) {
        if (list.isNotEmpty()) Line(label + list.joinToString(", ") { a -> a.name + (a.monthly?.let { " $%.2f".format(it) } ?: "") })
    }
    Column(Modifier.fillMaxWidth().background(p.well).padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(r.title.ifBlank { r.kind }, color = p.ink, fontSize = 14.sp, fontWeight = Wt.medium)
        Line(listOf(r.status, r.created, r.reviewer).filter { it.isNotBlank() }.joinToString(" · "))
        (r.typed + r.contact).forEach { (k, v) -> Line("$k: $v") }
        // trim removes the spaces left at the ends when the address or unit is blank.
        if (r.facility.isNotBlank()) Line("${r.facility} ${r.facilityAddress} ${r.unit}".trim())
        addons("Add: ", r.add); addons("Remove: ", r.remove); addons("Change: ", r.change)
        r.monthly?.let { Line("New monthly $%.2f".format(it) + r.billedTo.takeIf { it.isNotBlank() }?.let { " · billed to $it" }.orEmpty(), p.ink) }
        if (r.flags.isNotEmpty()) Line(r.flags.joinToString(" · "), p.warn)
        if (r.instruction.isNotBlank()) Line("Asked: ${r.instruction}")
        // d.reviewError holds a review id and a message, and shows only on the card it names.
        d.reviewError?.takeIf { it.first == r.id }?.let { Line(it.second, p.bad) }
        // Decisions and changes are offered only while the review is open.
        if (r.open) {
            Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(welcome, { welcome = it }); Line("Send the welcome e-mail") }
            PlainField(note, { note = it }, "Note for a rejection or a change", Modifier.fillMaxWidth(), singleLine = false)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PlainButton("Approve", { d.approve(r, welcome) }, !d.busy, strong = true)
                PlainButton("Reject", { d.reject(r, note) }, !d.busy, danger = true)
            }
            // d.reviewForm holds a review id and the unit being typed. Only one change form can be
            // open at a time, and opening one seeds the unit from the review.
            PlainButton("Ask for a change", { d.reviewForm = r.id to r.unit }, !d.busy)
            d.reviewForm?.takeIf { it.first == r.id }?.let { (_, unit) ->
                var addons by remember(r.id) { mutableStateOf(r.change.map { it.key }.toSet()) }
                // The edited unit is written back into d.reviewForm, so the typed unit lives in
                // the shared desk state.
                PlainField(unit, { d.reviewForm = r.id to it }, "Unit", Modifier.fillMaxWidth())
                FlowRow {
                    r.available.forEach { a -> Pill(a.name + (a.monthly?.let { " $%.2f".format(it) } ?: ""), a.key in addons) { addons = if (a.key in addons) addons - a.key else addons + a.key } }
                }
                // Sends the shared note, the unit from the form and the chosen add-on keys.
                PlainButton("Send the change", { d.change(r, note, unit, addons.toList()) }, !d.busy, strong = true)
            }
        }
    }
}

@Composable
private fun Heading(text: String) = Text(text, Modifier.padding(top = 6.dp), color = LocalPalette.current.ink, fontSize = 14.sp, fontWeight = Wt.semiBold)

/**
 * Blank text draws nothing. Without a colour, the line uses the muted palette colour.
 */
@Composable
private fun Line(text: String, color: Color? = null) { if (text.isNotBlank()) Text(text, color = color ?: LocalPalette.current.muted, fontSize = 12.sp) }
