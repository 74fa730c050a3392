package ca.ls3.softphone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.BoardBlocks
import kotlinx.coroutines.launch
import java.time.OffsetDateTime

private val RANGES = listOf("today" to "Today", "week" to "This week", "month" to "This month")

/** A board time as the local clock time; left as sent when it does not read as one. */
private fun clock(iso: String?): String =
    iso?.let { runCatching { Platform.formatClockTime(OffsetDateTime.parse(it).toInstant().toEpochMilli()) }.getOrNull() } ?: iso.orEmpty()

private fun mmss(seconds: Int) = "%d:%02d".format(seconds / 60, seconds % 60)

/** The team board of the calling line: calls and phones, or the issues and callers drawers. */
@Composable
internal fun TeamBoard(state: AppState) {
    val team = state.team ?: return
    val c = state.colors
    DisposableEffect(team) { team.view(); TeamStopResult(team) }
    val board = team.company?.board
    Column(Modifier.fillMaxSize()) {
        Header(state, board?.company?.name ?: "Team", if (team.showTeam) ({ team.showTeam = false }) else null)
        if (board == null) {
            Line(c, if (team.company == null) "Looking for a team board…" else "This line's PBX has no team board.", c.muted)
            return@Column
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val phones = !team.issuesOpen && !team.callersOpen
            Pill("Phones", chip(c, phones), chipText(c, phones)) { team.closeIssues(); team.closeCallers() }
            Pill("Issues", chip(c, team.issuesOpen), chipText(c, team.issuesOpen)) { team.closeCallers(); team.openIssues() }
            Pill("Callers", chip(c, team.callersOpen), chipText(c, team.callersOpen)) { team.closeIssues(); team.openCallers() }
        }
        if (team.statusKind != StatusKind.None) Line(c, team.statusText, if (team.statusKind == StatusKind.Err) c.danger else c.muted)
        team.actionError?.let { Line(c, it, c.danger) }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
            when {
                team.issuesOpen -> Issues(state, team)
                team.callersOpen -> Callers(state, team)
                else -> Phones(state, team, board.blocks)
            }
        }
    }
}

private fun chip(c: SoftphoneColors, on: Boolean) = if (on) c.accent else c.chipBackground
private fun chipText(c: SoftphoneColors, on: Boolean) = if (on) c.onAccent else c.text

@Composable
private fun Line(c: SoftphoneColors, text: String, color: Color) =
    Text(text, color = color, fontSize = 13.sp, fontFamily = sans, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))

/** One row: a main text, a detail below and anything trailing. */
@Composable
private fun Item(c: SoftphoneColors, main: String, detail: String, onClick: (() -> Unit)? = null, trailing: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(main, color = c.text, fontSize = 14.sp, fontFamily = sans)
            if (detail.isNotBlank()) Text(detail, color = c.muted, fontSize = 12.sp, fontFamily = sans)
        }
        trailing()
    }
}

@Composable
private fun Phones(state: AppState, team: TeamState, b: BoardBlocks) {
    val c = state.colors
    val s = b.stats
    Line(c, listOfNotNull(
        "${s.waiting} waiting" + if (s.waiting > 0) " (longest ${mmss(s.longestWait)})" else "",
        "${s.onCalls} on calls",
        s.online?.let { "$it of ${s.totalExtensions ?: it} phones online" },
        s.todayCalls?.let { "$it calls today" },
    ).joinToString(" · "), c.text)
    if (b.queued.isNotEmpty()) Card(c) {
        Text("Waiting", color = c.text, fontWeight = FontWeight.SemiBold, fontFamily = sans)
        b.queued.forEach { q ->
            Item(c, q.callerName.ifBlank { q.caller }, "${q.queue} · #${q.position} · ${mmss(q.wait)}") {
                q.customers.firstOrNull { it.url != null }?.let { cu -> Pill(cu.name, c.chipBackground, c.text) { state.openCustomer(cu.url!!) } }
            }
        }
    }
    if (b.active.isNotEmpty()) Card(c) {
        Text("On calls", color = c.text, fontWeight = FontWeight.SemiBold, fontFamily = sans)
        b.active.forEach { a -> Item(c, "${a.name.ifBlank { a.sip }} — ${a.other}", "${a.direction} · ${mmss(a.duration)}") }
    }
    val account = team.company?.account
    val missed = b.missed.orEmpty().filter { "$account#${it.uniqueid}" !in team.handled }
    if (missed.isNotEmpty()) Card(c) {
        Text("Missed", color = c.text, fontWeight = FontWeight.SemiBold, fontFamily = sans)
        missed.forEach { m ->
            Item(c, m.callerName.ifBlank { m.caller }, "${clock(m.time)} · waited ${mmss(m.wait)}") {
                Pill("Call back", c.chipBackground, c.text) { state.callNumber(m.caller) }
                Pill("Acknowledge", c.accent, c.onAccent, enabled = !team.busy) { team.scope.launch { team.ack(m.uniqueid) } }
            }
        }
    }
    if (!b.parked.isNullOrEmpty()) Card(c) {
        Text("Parked", color = c.text, fontWeight = FontWeight.SemiBold, fontFamily = sans)
        b.parked.forEach { p -> Item(c, "${p.slot}: ${p.callerName.ifBlank { p.caller }}", "parked by ${p.parkedBy} · ${mmss(p.duration)}") }
    }
    val phones = b.extensions.orEmpty()
    if (phones.isNotEmpty()) Card(c) {
        Text("Phones", color = c.text, fontWeight = FontWeight.SemiBold, fontFamily = sans)
        val shown = if (state.boardAllPhones) phones else phones.filter { it.registered }
        shown.forEach { e -> Item(c, "${e.name.ifBlank { e.number }} (${e.number})", e.status, colleagueChat(state, account, e.number)) }
        if (shown.size < phones.size || state.boardAllPhones) {
            Pill(if (state.boardAllPhones) "Online phones only" else "Show all ${phones.size} phones", c.chipBackground, c.text) {
                state.showAllPhones(!state.boardAllPhones)
            }
        }
    }
    Card(c) {
        var code by remember { mutableStateOf("") }
        Text("Join a chat group", color = c.text, fontWeight = FontWeight.SemiBold, fontFamily = sans)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Input(state, code, "Group code", Modifier.weight(1f)) { code = it }
            Pill("Join", c.accent, c.onAccent, enabled = code.isNotBlank()) { team.relayInvite(code.trim()); code = "" }
        }
    }
}

/** A colleague's extension opens our direct chat with them on [account]'s PBX, starting one if there is none. */
private fun colleagueChat(state: AppState, account: String?, extension: String): (() -> Unit)? {
    val chat = state.chat ?: return null
    val me = state.accounts.firstOrNull { it.label == account }?.extension ?: return null
    if (extension == me || account == null) return null
    return {
        val direct = chat.conversations(account).firstOrNull { !it.isGroup() && extension in it.members }
        if (direct != null) state.openChatFor(me, direct.id)
        else { chat.select(account); chat.startDirect(extension); state.requestTeamChat() }
    }
}

@Composable
private fun RangeRow(c: SoftphoneColors, range: String, pick: (String) -> Unit) =
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        RANGES.forEach { (r, name) -> Pill(name, chip(c, r == range), chipText(c, r == range)) { pick(r) } }
    }

@Composable
private fun Issues(state: AppState, team: TeamState) {
    val c = state.colors
    RangeRow(c, team.issueRange) { team.issueRange = it; team.openIssues() }
    val answer = team.issues ?: return Line(c, "Loading…", c.muted)
    Card(c) {
        Text("Why they called · ${answer.sorted} calls sorted", color = c.text, fontWeight = FontWeight.SemiBold, fontFamily = sans)
        answer.reasons.forEach { r ->
            PickRow(c, r.name + if (r.spike) " — more than usual" else "", r.name == team.issueReason, "${r.calls} calls, usually ${"%.1f".format(r.usual)}") {
                team.issueReason = if (r.name == team.issueReason) null else r.name
                team.openIssues()
            }
        }
    }
    if (answer.reason != null && answer.calls.isNotEmpty()) Card(c) {
        Text(answer.reason, color = c.text, fontWeight = FontWeight.SemiBold, fontFamily = sans)
        answer.calls.forEach { k -> Item(c, "${clock(k.time)} · ${k.caller} · ${k.agent}", k.summary) }
    }
}

@Composable
private fun Callers(state: AppState, team: TeamState) {
    val c = state.colors
    RangeRow(c, team.callerRange) { team.callerRange = it; team.openCallers() }
    val answer = team.callers ?: return Line(c, "Loading…", c.muted)
    Card(c) {
        Text("Who called", color = c.text, fontWeight = FontWeight.SemiBold, fontFamily = sans)
        answer.callers.forEach { r ->
            PickRow(c, r.name.ifBlank { r.number }, r.number == team.callerNumber, "${r.calls} calls · ${r.reached} reached · ${r.missed} missed") {
                team.callerNumber = if (r.number == team.callerNumber) null else r.number
                team.openCallers()
            }
        }
    }
    if (answer.number != null && answer.calls.isNotEmpty()) Card(c) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(answer.number, color = c.text, fontWeight = FontWeight.SemiBold, fontFamily = sans, modifier = Modifier.weight(1f))
            Pill("Call", c.accent, c.onAccent) { state.callNumber(answer.number) }
        }
        answer.calls.forEach { k -> Item(c, "${clock(k.time)} · ${if (k.reached) k.agent.ifBlank { "reached" } else k.state}", listOf(k.reason, k.summary).filter { it.isNotBlank() }.joinToString(" — ")) }
    }
}
