package ca.ls3.softphone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.CallLogEntry
import ca.ls3.softphone.core.Contact
import ca.ls3.softphone.core.nameFor

/** A recents row's list key: its entry, told apart by identity as the rows are. */
private class EntryKey(val entry: CallLogEntry) {
    override fun equals(other: Any?) = other is EntryKey && other.entry === entry
    override fun hashCode() = System.identityHashCode(entry)
}

/** The call log, newest first; a row opens to call back or save the number. */
@Composable
internal fun Recents(state: AppState, onSelect: ((CallLogEntry) -> Unit)? = null, selected: CallLogEntry? = null) {
    val c = state.colors
    val items = state.callLog.toList()
    val expanded = remember { mutableStateOf<CallLogEntry?>(null) }
    val row = RecentsListItem(items, onSelect, state, selected, expanded)
    Column(Modifier.fillMaxSize()) {
        Header(state, "Recents")
        if (items.isEmpty()) Text("No calls yet.", color = c.muted, fontSize = 14.sp, fontFamily = sans, modifier = Modifier.padding(16.dp))
        LazyColumn(Modifier.fillMaxSize()) {
            items(
                items.size,
                key = RecentsItemKey({ EntryKey(it) }, items),
                contentType = RecentsItemContentType(RecentsNullContentType, items),
            ) { row(this, it) }
        }
    }
}

@Composable
internal fun Header(state: AppState, title: String, onBack: (() -> Unit)? = null) {
    val c = state.colors
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = c.text, modifier = Modifier.clip(RoundedCornerShape(20.dp)).clickable(onClick = onBack).padding(8.dp))
        Text(title, color = c.text, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = sans, modifier = Modifier.padding(start = 8.dp))
    }
}

/** When a call was: the time today, the weekday within a week, else the date. */
private fun whenText(ts: Long): String {
    val today = Platform.startOfDay(Platform.nowMillis())
    return when {
        ts >= today -> Platform.formatClockTime(ts)
        ts >= today - 6 * 86_400_000L -> Platform.formatWeekday(ts)
        else -> Platform.formatShortDate(ts)
    }
}

/** One call: direction, who (a saved name first), the line or who answered it, and when. */
@Composable
internal fun CallLogRow(entry: CallLogEntry, state: AppState, expanded: Boolean, selected: Boolean = false, onClick: () -> Unit) {
    val c = state.colors
    val missed = entry.direction == "in" && !entry.answered
    val unseen = missed && entry.timestamp > state.recentsSeenAt
    val saved = state.contacts.firstOrNull { nameFor(listOf(it), entry.number) != null }
    val name = state.contactName(entry.number) ?: entry.name.ifBlank { entry.number }
    val cue = entry.answeredBy?.let { "answered by $it" } ?: entry.queue ?: entry.company
    Column(
        Modifier.fillMaxWidth().background(if (selected || expanded) c.chipBackground else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val icon = when {
                missed -> Icons.AutoMirrored.Filled.CallMissed
                entry.direction == "in" -> Icons.AutoMirrored.Filled.CallReceived
                else -> Icons.AutoMirrored.Filled.CallMade
            }
            Icon(icon, null, tint = if (missed) c.danger else c.muted, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Layout(
                    content = {
                        Text(
                            name, color = if (missed) c.danger else c.text, fontSize = 15.sp, fontFamily = sans,
                            fontWeight = if (unseen) FontWeight.Bold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        Text(if (cue.isBlank()) "" else " · ", color = c.muted, fontSize = 13.sp, fontFamily = sans)
                        Text(cue, color = c.muted, fontSize = 13.sp, fontFamily = sans, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    },
                    measurePolicy = NameLineMeasurePolicy,
                )
                val detail = listOfNotNull(
                    entry.number.takeIf { it != name },
                    entry.duration.takeIf { it > 0 }?.let { "%d:%02d".format(it / 60, it % 60) },
                ).joinToString(" · ")
                if (detail.isNotEmpty()) Text(detail, color = c.muted, fontSize = 12.sp, fontFamily = sans)
            }
            Text(whenText(entry.timestamp), color = c.muted, fontSize = 12.sp, fontFamily = sans)
        }
        if (!expanded) return@Column
        var naming by remember(entry) { mutableStateOf(false) }
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Pill("Call back", c.accent, c.onAccent) { state.callNumber(entry.number) }
            if (saved != null) Pill("Remove contact", c.chipBackground, c.text) { state.removeContact(saved) }
            else if (!naming) Pill("Save as contact", c.chipBackground, c.text) { naming = true }
        }
        if (naming && saved == null) {
            var contactName by remember(entry) { mutableStateOf(entry.name) }
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Input(state, contactName, "Name", Modifier.weight(1f)) { contactName = it }
                Pill("Save", c.accent, c.onAccent, enabled = contactName.isNotBlank()) {
                    state.saveContact(Contact(contactName.trim(), entry.number))
                    naming = false
                }
            }
        }
    }
}

/** A one-line text field with a placeholder. */
@Composable
internal fun Input(state: AppState, value: String, hint: String, modifier: Modifier, onChange: (String) -> Unit) {
    val c = state.colors
    BasicTextField(
        value, onChange, singleLine = true,
        textStyle = TextStyle(color = c.text, fontSize = 14.sp, fontFamily = sans),
        cursorBrush = SolidColor(c.accent),
        modifier = modifier.clip(RoundedCornerShape(8.dp)).background(c.inputBackground).padding(10.dp),
        decorationBox = { inner ->
            if (value.isEmpty()) Text(hint, color = c.muted, fontSize = 14.sp, fontFamily = sans)
            inner()
        },
    )
}

/** The address book: add a name and number, call or remove a saved one. */
@Composable
internal fun Contacts(state: AppState) {
    val c = state.colors
    var name by remember { mutableStateOf("") }
    var number by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        Header(state, "Contacts") { state.contactsOpen = false }
        state.contactsError?.let { Text(it, color = c.danger, fontSize = 13.sp, fontFamily = sans, modifier = Modifier.padding(horizontal = 16.dp)) }
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Input(state, name, "Name", Modifier.weight(1f)) { name = it }
            Input(state, number, "Number", Modifier.weight(1f)) { number = it }
            Pill("Add", c.accent, c.onAccent, enabled = name.isNotBlank() && number.isNotBlank()) {
                state.saveContact(Contact(name.trim(), number.trim()))
                name = ""; number = ""
            }
        }
        if (state.contacts.isEmpty()) Text("No contacts yet.", color = c.muted, fontSize = 14.sp, fontFamily = sans, modifier = Modifier.padding(16.dp))
        LazyColumn(Modifier.fillMaxSize()) {
            items(state.contacts.sortedBy { it.name.lowercase() }) { ct ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(ct.name, color = c.text, fontSize = 15.sp, fontFamily = sans)
                        Text(ct.number, color = c.muted, fontSize = 12.sp, fontFamily = sans)
                    }
                    Icon(Icons.Filled.Call, "Call ${ct.name}", tint = c.accent, modifier = Modifier.clip(RoundedCornerShape(20.dp)).clickable { state.callNumber(ct.number) }.padding(8.dp))
                    Icon(Icons.Filled.Delete, "Remove ${ct.name}", tint = c.muted, modifier = Modifier.clip(RoundedCornerShape(20.dp)).clickable { state.removeContact(ct) }.padding(8.dp))
                }
            }
        }
    }
}
