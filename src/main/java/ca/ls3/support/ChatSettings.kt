/*
 * Lays out the chat's settings section by section, and each control writes its choice back as soon
 * as it is used. Chat options are set on AppState, followed right away by saveSettings. Calendar
 * options go through the calendar's own choose methods. The security section needs a signed-in
 * client and reads the key-backup marker file on each composition. The private BridgeCode keeps
 * its typed code and the reply from the set-up call in its own remembered state.
 */
package ca.ls3.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The chat's settings as the host's settings page shows them. [part] picks one section:
 * "notifications", "reminders" or "security"; the host's "chat" page shows notifications and
 * security, its "calendar" page the reminders; "" shows them all.
 */
@Composable
fun ChatSettings(state: AppState, part: String, wide: Boolean, onClose: () -> Unit) = LS3Theme(state.theme) {
    val p = LocalPalette.current
    // A section shows when part is empty, names it, or names its host page: "calendar" for
    // reminders and "chat" for the other two; so part "chat" shows notifications and security but
    // not reminders.
    fun shows(s: String) = part.isEmpty() || part == s || part == (if (s == "reminders") "calendar" else "chat")
    Column(Modifier.fillMaxWidth().background(p.ground).padding(if (wide) 24.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (shows("notifications")) {
            Title("Chat notifications")
            Text("Pop-ups stay for", color = p.muted, fontSize = 13.sp)
            // A choice of 0 is labelled "No pop-ups"; the value is stored before saveSettings so
            // that the new value is the one saved.
            Row { POPUP_CHOICES.forEach { s -> Pill(if (s == 0) "No pop-ups" else "$s s", state.popupSecs == s) { state.popupSecs = s; state.saveSettings() } } }
            Toggle("Play a sound for new messages", state.soundOn) { state.soundOn = it; state.saveSettings() }
            // Theme pills are left out when Platform.embedded is true.
            if (!Platform.embedded) Row { ThemeChoice.entries.forEach { t -> Pill(t.name, state.theme == t) { state.theme = t; state.saveSettings() } } }
        }
        if (shows("reminders")) {
            val cal = state.calendar
            Title("Calendar reminders")
            Text("Remind me before events", color = p.muted, fontSize = 13.sp)
            // Lead time and sound are changed only through the calendar's choose methods;
            // saveSettings is not called for them here.
            Row { ALARM_LEADS.forEach { m -> Pill("$m min", cal.alarmLead == m) { cal.chooseAlarmLead(m) } } }
            Toggle("Ring with a sound", cal.alarmSound) { cal.chooseAlarmSound(it) }
            PlainButton("Test the reminder", cal::testAlarm)
        }
        val c = state.client
        // With no client the whole security section is skipped, since the backup check needs its
        // userId and deviceId.
        if (shows("security") && c != null) {
            Title("Message keys")
            // A missing file gives null, so done is false; "@a:x DEV1\n" counts as done only for
            // userId "@a:x" with deviceId "DEV1".
            val done = Platform.readText("keybackup.txt")?.trim() == "${c.userId} ${c.deviceId}"
            Text(if (done) "This device's message keys are backed up." else "This device's message keys are not backed up yet.",
                color = if (done) p.ok else p.warn, fontSize = 13.sp)
            if (!done) state.backupProblem?.let { Text("They cannot be backed up: $it.", color = p.bad, fontSize = 13.sp) }
            // ensureKeyBackup runs in a coroutine on state.scope, so the click handler returns at
            // once.
            if (!done) PlainButton("Back them up now", { state.scope.launch { state.ensureKeyBackup(c) } })
            // The Bridge block appears only when Platform.vpnSetupCode is set; that suspend
            // function becomes setUp.
            Platform.vpnSetupCode?.let { BridgeCode(state, it) }
        }
        // Only the narrow layout offers Done, so this is the one place the panel calls onClose.
        if (!wide) PlainButton("Done", onClose)
    }
}

/** The Bridge's set-up code from the portal; the line the set-up gives shows below. */
@Composable
private fun BridgeCode(state: AppState, setUp: suspend (String) -> String) {
    // The typed code and the reply are remembered for as long as this block stays composed; a null
    // reply shows nothing.
    var code by remember { mutableStateOf("") }
    var said by remember { mutableStateOf<String?>(null) }
    Title("The Bridge")
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PlainField(code, { code = it }, "Set-up code", Modifier.weight(1f))
        // The button stays disabled while the code is blank; each run replaces the shown reply
        // with setUp's returned line.
        PlainButton("Set up", { state.scope.launch { said = setUp(code) } }, code.isNotBlank())
    }
    said?.let { Text(it, color = LocalPalette.current.muted, fontSize = 13.sp) }
}

@Composable
private fun Title(text: String) = Text(text, color = LocalPalette.current.ink, fontSize = 16.sp, fontWeight = Wt.semiBold)

@Composable
private fun Toggle(label: String, on: Boolean, set: (Boolean) -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
    Text(label, Modifier.weight(1f), color = LocalPalette.current.ink, fontSize = 14.sp)
    Switch(on, set)
}
