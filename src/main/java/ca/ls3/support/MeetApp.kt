/*
 * Shows the Meet tab: a once-a-minute refresh of the meetings, a button row for scheduling and for
 * an instant room in each company where Meet is allowed, status notes, and then either the
 * filtered meeting list or the scheduling form. Which of the last two appears depends only on
 * meet.scheduling, which the Schedule button sets and the form clears on Cancel or when scheduling
 * completes. Each meeting row offers the actions its flags allow, and cancelling takes two steps:
 * the first tap stores the meeting in meet.cancelling, and the confirm row calls meet.cancel. The
 * form keeps its fields in local remembered state and checks the date and time before calling
 * meet.schedule.
 */
package ca.ls3.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** The Meet tab: the meetings, answering and cancelling them, Meet now and the scheduler. */
@Composable
fun MeetApp(state: AppState) = TabScreen(state, "meetings") {
    val meet = state.meet
    // Keyed on the user id, so a new user restarts the loop. It refreshes right away, then every
    // 60,000 ms, and stops when the tab leaves composition.
    LaunchedEffect(state.userId) { while (true) { meet.refresh(); delay(60_000) } }
    // The companies where Meet is granted, by space or name; a profile naming none grants it in every company.
    val spaces = meet.previewSpaces ?: state.appProfile?.meets.orEmpty()
    // A company qualifies by its full space id or by its name. It is dropped when its space is in
    // meet.unavailable, even if granted. With spaces ["Acme"], only a company named Acme, or one
    // with that full id, stays.
    val rooms = state.companies.filter { (spaces.isEmpty() || it.spaceId.full in spaces || it.name in spaces) && it.spaceId.full !in meet.unavailable }
    if (!meet.scheduling) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Clears old messages so the form opens without stale notes. The button is disabled when
        // no company qualifies.
        PaneButton("Schedule", primary = true, enabled = rooms.isNotEmpty()) { meet.error = null; meet.notice = null; meet.scheduling = true }
        rooms.forEach { co ->
            PaneButton(if (rooms.size == 1) "Meet now" else "Meet now: ${co.name}", enabled = !meet.busy) {
                meet.error = null
                // The completion's argument is shown in the notice.
                meet.meetNow(co.spaceId.full) { meet.notice = "Your room is open: $it" }
            }
        }
    }
    PaneNote(meet.notice)
    PaneNote(meet.error, bad = true)
    // Each unavailable space id is shown by its company's name, or as the raw id when no company
    // has that space.
    if (meet.unavailable.isNotEmpty()) PaneNote("Meet is not set up for " + meet.unavailable.joinToString(", ") { u -> state.companies.firstOrNull { it.spaceId.full == u }?.name ?: u } + ".")
    if (meet.scheduling) Scheduler(state, rooms)
    else {
        PaneField("Find a meeting", meet.filter, { meet.filter = it })
        // Matches the trimmed filter against subject or company, ignoring case, and orders by
        // start time, earliest first.
        val shown = meet.meetings.filter { m -> meet.filter.isBlank() || listOf(m.subj, m.company).any { it.contains(meet.filter.trim(), true) } }
            .sortedBy { it.starts }
        when {
            // The loading note takes precedence, so a list that has not loaded never says there
            // are no meetings.
            !meet.loaded -> PaneNote("Loading meetings\u2026")
            shown.isEmpty() -> PaneNote("No meetings coming up.")
        }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys join meet and room, so the same meeting in two rooms gives two rows. Each pair
            // must appear only once, as LazyColumn rejects repeated keys.
            items(shown, key = { it.meet + "/" + it.room }) { MeetingRow(state, it) }
        }
    }
}

/**
 * starts is in epoch seconds, hence the ×1000. The first ten characters of the local time are the
 * date passed to dayLabel against today. The result reads as day, clock time and length, joined by
 * middle dots; a 45-minute meeting ends in "· 45 min".
 */
private fun meetingWhen(m: Meeting): String {
    val t = CalendarDates.nowLocal(m.starts * 1000)
    return "${CalendarDates.dayLabel(t.take(10), CalendarDates.today())} ${clock(t)} \u00b7 ${m.mins} min"
}

@Composable
private fun MeetingRow(state: AppState, m: Meeting) {
    val meet = state.meet
    val p = LocalPalette.current
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(p.card).padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(m.subj.ifBlank { "(No subject)" }, color = p.ink, fontSize = 15.sp, fontWeight = Wt.bold)
        PaneNote(meetingWhen(m) + " \u00b7 " + m.company)
        PaneNote(when {
            // Host comes first, then waiting for an answer, then the two known answers. Any other
            // status text is shown as it is.
            m.host -> "You host \u00b7 ${m.coming} of ${m.invited} coming"
            m.waiting -> "Waiting for your answer"
            m.status == "ACCEPTED" -> "You're going"
            m.status == "DECLINED" -> "You declined"
            else -> m.status
        })
        FlowRow(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // && binds tighter than ||, so Join shows for an https link, or for a host with an
            // https host link.
            if (m.link.startsWith("https://") || m.host && m.hostLink.startsWith("https://")) PaneButton("Join", primary = true) { meet.join(m) }
            if (m.waiting) {
                PaneButton("Accept", enabled = !meet.busy) { meet.answer(m, true) }
                PaneButton("Decline", enabled = !meet.busy) { meet.answer(m, false) }
            }
            if (m.host && m.hostLink.startsWith("https://")) PaneButton("Manage") { meet.manage(m) }
            // Only arms the confirmation below; nothing is cancelled yet.
            if (m.canCancel) PaneButton("Cancel meeting") { meet.cancelling = m }
        }
        // Shown while meet.asking(m) holds. Keep it clears meet.cancelling to hide it again.
        if (meet.asking(m)) {
            PaneNote("Cancel ${m.subj}? Everyone invited is told by e-mail.", bad = true)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PaneButton("Yes, cancel it", primary = true, enabled = !meet.busy) { meet.cancel(m) }
                PaneButton("Keep it") { meet.cancelling = null }
            }
        }
    }
}

/**
 * The form fields live in remember, so closing the scheduler discards them and reopening starts
 * fresh. The text from nowLocal is read with the date in its first ten characters and the hour at
 * positions 11 to 13.
 */
@Composable
private fun ColumnScope.Scheduler(state: AppState, rooms: List<Company>) {
    val meet = state.meet
    val now = CalendarDates.nowLocal()
    // Empty when there is no room, which keeps Schedule disabled.
    val space = remember { mutableStateOf(rooms.firstOrNull()?.spaceId?.full ?: "") }
    val subj = remember { mutableStateOf("") }
    val date = remember { mutableStateOf(now.take(10)) }
    // Defaults to the next whole hour, capped at 23: at 09:40 it is "10:00", and at 23:10 it is
    // still "23:00".
    val time = remember { mutableStateOf("${(minOf(now.substring(11, 13).toInt() + 1, 23)).toString().padStart(2, '0')}:00") }
    val mins = remember { mutableStateOf(30) }
    val people = remember { mutableStateOf(setOf<Int>()) }
    val emails = remember { mutableStateOf("") }
    val colleagues = remember { mutableStateOf<List<Pair<Int, String>>>(emptyList()) }
    // Loaded once when the form opens. Until then the colleague row is empty and its heading
    // hidden.
    LaunchedEffect(Unit) { colleagues.value = meet.colleagues() }
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PaneHeading("Schedule a meeting")
        if (rooms.size > 1) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            rooms.forEach { co -> PaneChip(co.name, space.value == co.spaceId.full) { space.value = co.spaceId.full } }
        }
        PaneField("Subject", subj)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PaneField("Date", date, modifier = Modifier.weight(1f))
            PaneField("Time", time, modifier = Modifier.weight(1f))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(15, 30, 45, 60, 90).forEach { m -> PaneChip("$m min", mins.value == m) { mins.value = m } }
        }
        if (colleagues.value.isNotEmpty()) PaneNote("Invite colleagues:")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tapping a chip adds the id to the set, or removes it if already there.
            colleagues.value.forEach { (id, n) -> PaneChip(n, id in people.value) { people.value = if (id in people.value) people.value - id else people.value + id } }
        }
        PaneField("Invite by e-mail (comma separated)", emails)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PaneButton(if (meet.busy) "Scheduling\u2026" else "Schedule", primary = true, enabled = !meet.busy && subj.value.isNotBlank() && space.value.isNotEmpty()) {
                // Pads a short time such as "9:30" to "09:30" and joins it to the date with a T.
                // Any exception while parsing becomes null, which shows the format message.
                val at = runCatching { CalendarDates.msUntil("${date.value.trim()}T${time.value.trim().padStart(5, '0')}", 0L) }.getOrNull()
                meet.error = when {
                    at == null -> "Write the date as 2026-10-20 and the time as 14:30."
                    // The result is compared with Platform.now(), so a time that has already
                    // passed is refused before anything is sent.
                    at <= Platform.now() -> "Pick a time that has not passed."
                    else -> null
                }
                // Addresses are split on commas, semicolons or spaces, with empty pieces dropped:
                // "a, b;c" gives a, b and c. The callback closes the form.
                if (at != null && meet.error == null) meet.schedule(space.value, subj.value.trim(), at, mins.value, people.value.toList(),
                    emails.value.split(',', ';', ' ').map { it.trim() }.filter { it.isNotEmpty() }) { meet.scheduling = false }
            }
            // Closes the form without clearing meet.error.
            PaneButton("Cancel") { meet.scheduling = false }
        }
    }
}
