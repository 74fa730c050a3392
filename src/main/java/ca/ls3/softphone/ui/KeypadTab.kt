/*
 * Draws the phone screen: on a narrow window one pane, chosen in turn from the call card,
 * contacts, the team board and the dial pad; on a wide window a 360 dp left pane with the call
 * card or pad, beside a pane for contacts, the board or recents. The pad keeps its own
 * TextFieldValue that follows state.dialNumber. Typing filters the text and writes it back to
 * state, while key taps and backspace write state directly and an effect keyed on dialNumber
 * brings the field back in line. During a call the card ticks a clock each second from
 * callStartedAt and offers Add call or Swap and Merge, depending on whether a second call exists.
 * The incoming-call card, its popup and the shared Pill, RoundButton and Control buttons are here
 * too, all colored from state.colors.
 */
package ca.ls3.softphone.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.CallMerge
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.SwapCalls
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.IncomingCall
import kotlinx.coroutines.delay

/**
 * The twelve keys in reading order; KeyGrid cuts them into rows of three, which gives four rows
 * ending with "*", "0", "#".
 */
private val KEYS = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#")

/** The phone tab: the call card while a call is up, else the keypad; wide windows add recents, contacts or the board. */
@Composable
internal fun PhoneTab(state: AppState, wide: Boolean, select: (Tab) -> Unit) {
    val c = state.colors
    val team = state.team
    // True only when there is a team whose company has a board; a null team or company gives
    // false.
    val board = team?.company?.board != null
    // The call card replaces the pad only when Platform.ownCallCard is set and a call id exists;
    // otherwise the pad stays up even during a call.
    val onCall = Platform.ownCallCard && state.activeCallId != null
    // On a narrow window the first match wins. The board needs both a board and showTeam set, so a
    // team with a board but showTeam off still gets the pad, with a Team pill to open the board.
    if (!wide) {
        when {
            onCall -> CallCard(state)
            state.contactsOpen -> Contacts(state)
            board && team?.showTeam == true -> TeamBoard(state)
            else -> KeypadTab(state, false, board, select)
        }
        // Returning here keeps the two-pane Row below from also being composed.
        return
    }
    Row(Modifier.fillMaxSize()) {
        // The left pane passes board as false, so there is no Team pill, because the right pane
        // shows the board itself; wide as true drops the Recents button, because recents already
        // fill the right pane.
        Box(Modifier.width(360.dp).fillMaxHeight()) { if (onCall) CallCard(state) else KeypadTab(state, true, false, select) }
        Box(Modifier.width(1.dp).fillMaxHeight().background(c.border))
        Box(Modifier.weight(1f).fillMaxHeight()) {
            when {
                state.contactsOpen -> Contacts(state)
                board -> TeamBoard(state)
                else -> {
                    // Keyed on shown and on the number of log entries, so the marker runs again
                    // when the window is shown or entries are added, but only does so while shown.
                    LaunchedEffect(state.shown, state.callLog.size) { if (state.shown) PhoneRecentsSeenMarker(state)(this) }
                    Recents(state)
                }
            }
        }
    }
}

/** The dial pad: the calling line, the number, why a call did not go out, and the call button. */
@Composable
private fun KeypadTab(state: AppState, wide: Boolean, board: Boolean, select: (Tab) -> Unit) {
    val c = state.colors
    // Remembered without a key, so it is built once with the cursor at the end; later changes to
    // dialNumber reach it only through the effect below.
    val field = remember { mutableStateOf(TextFieldValue(state.dialNumber, TextRange(state.dialNumber.length))) }
    // Reruns on every change to dialNumber, including taps on the grid and backspace, which bypass
    // the field, so keypadTabFieldSync can bring the field in line.
    LaunchedEffect(state.dialNumber) { keypadTabFieldSync(state, field) }
    Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CallingLine(state, Modifier.weight(1f))
            if (board) Pill("Team", c.chipBackground, c.text) { state.team?.showTeam = true }
        }
        // The held-call strip shows only when there is another call and no active call id; once a
        // call is active, the call card lists the other call instead.
        state.otherCall?.takeIf { state.activeCallId == null }?.let { held ->
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(10.dp)).background(c.chipBackground).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("On hold: ${held.label}", color = c.text, fontSize = 14.sp, fontFamily = sans, modifier = Modifier.weight(1f))
                Pill("Back", c.accent, c.onAccent) { state.backToHeldCall() }
                Pill("End", c.danger, c.onDanger) { state.hangupOne(held.id) }
            }
        }
        Spacer(Modifier.weight(1f))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Only digits and + * # ( ) - . and space are kept: typing "55a5" gives "555". When
            // nothing was dropped the value keeps its own cursor and selection; when something
            // was, the cursor jumps to the end. The Enter handler is remembered per state, so it
            // is not rebuilt on each recomposition.
            BasicTextField(
                value = field.value,
                onValueChange = { v ->
                    val t = v.text.filter { it.isDigit() || it in "+*#()-. " }
                    field.value = if (t == v.text) v else TextFieldValue(t, TextRange(t.length))
                    state.dialNumber = t
                },
                singleLine = true,
                textStyle = TextStyle(color = c.text, fontSize = 30.sp, fontFamily = sans, textAlign = TextAlign.Center),
                cursorBrush = SolidColor(c.accent),
                modifier = Modifier.weight(1f).onPreviewKeyEvent(remember(state) { EnterKeyHandler(state) }),
            )
            // The delete icon shows only when there is something to remove, and dropLast removes
            // the last character wherever the cursor is.
            if (state.dialNumber.isNotEmpty()) {
                Icon(
                    Icons.AutoMirrored.Filled.Backspace, "Delete", tint = c.muted,
                    modifier = Modifier.clip(CircleShape).clickable { state.dialNumber = state.dialNumber.dropLast(1) }.padding(8.dp),
                )
            }
        }
        // A failed call outranks an engine error, and only the failed call gets the "did not go
        // out" prefix; while both are set, the engine error is not shown.
        val problem = state.lastCallProblem ?: state.engineError
        if (problem != null) {
            Text(
                if (problem == state.lastCallProblem) "The call did not go out: $problem" else problem,
                color = c.danger, fontSize = 13.sp, fontFamily = sans, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp),
            )
        }
        Spacer(Modifier.height(12.dp))
        // Taps append straight to dialNumber; a long press on 0 appends "+".
        KeyGrid(state) { state.dialNumber += it }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                RoundButton(state, Icons.Filled.Contacts, "Contacts", c.chipBackground, c.text) { state.contactsOpen = true }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                RoundButton(state, Icons.Filled.Call, "Call", c.accent, c.onAccent, size = 64) { state.dial() }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // The Box stays even when it is empty, so the three equal weights keep the call
                // button centered.
                if (!wide) RoundButton(state, Icons.Filled.History, "Recents", c.chipBackground, c.text) { select(Tab.Recents) }
            }
        }
    }
}

/** The line calls go out on, with its registration; a menu to switch when there are several. */
@Composable
private fun CallingLine(state: AppState, modifier: Modifier) {
    val c = state.colors
    val lines = state.activeAccounts
    var open by remember { mutableStateOf(false) }
    // Uses the line whose label equals callingAs, or the first active line when none matches;
    // callingAs itself is not changed here.
    val current = lines.firstOrNull { it.label == state.callingAs } ?: lines.firstOrNull()
    Box(modifier) {
        if (current == null) {
            Text("No phone line is switched on. Add one in Settings.", color = c.muted, fontSize = 13.sp, fontFamily = sans)
            // With no active line only this message shows: no dot, no menu.
            return@Box
        }
        // Clickable only with more than one line, and the "▾" marker follows the same rule, so a
        // single line opens no menu.
        Row(
            Modifier.clip(RoundedCornerShape(8.dp)).clickable(enabled = lines.size > 1) { open = true }.padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LineDot(state, current.label)
            Text("Calling as ${current.label}${if (lines.size > 1) " ▾" else ""}", color = c.text, fontSize = 14.sp, fontFamily = sans)
        }
        DropdownMenu(open, { open = false }) {
            lines.forEach { a ->
                DropdownMenuItem(
                    text = { Text(a.label, fontFamily = sans) },
                    leadingIcon = { LineDot(state, a.label) },
                    onClick = { state.callingAs = a.label; open = false },
                )
            }
        }
    }
}

@Composable
private fun LineDot(state: AppState, label: String) {
    // A label missing from the map counts as not registered, because a null value does not equal
    // true.
    val on = state.registration[label] == true
    Box(Modifier.padding(end = 8.dp).size(8.dp).clip(CircleShape).background(if (on) state.colors.accent else state.colors.muted))
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun KeyGrid(state: AppState, onKey: (String) -> Unit) {
    val c = state.colors
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The rows are "123", "456", "789" and "*0#".
        KEYS.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                // Only "0" has a long press, and it sends "+" through the same onKey. On the call
                // card that means "+" goes out as a DTMF tone.
                row.forEach { k ->
                    Box(
                        Modifier.size(64.dp).clip(CircleShape).background(c.chipBackground)
                            .combinedClickable(onLongClick = if (k == "0") ({ onKey("+") }) else null) { onKey(k) },
                        contentAlignment = Alignment.Center,
                    ) { Text(k, color = c.text, fontSize = 26.sp, fontFamily = sans) }
                }
            }
        }
    }
}

/** The call on screen: who, how long, its controls, the other call on the line, and hang up. */
@Composable
private fun CallCard(state: AppState) {
    val c = state.colors
    var pad by remember { mutableStateOf(false) }
    // Starts at the current time so the first status line is right before the ticker runs.
    var now by remember { mutableLongStateOf(Platform.nowMillis()) }
    // Reads callStartedAt on each pass, so the loop stops once it drops to 0 or below. A new start
    // time cancels this loop and starts another.
    LaunchedEffect(state.callStartedAt) { while (state.callStartedAt > 0) { now = Platform.nowMillis(); delay(1000) } }
    // Order matters: ringing beats connecting, which beats hold, which beats the timer, so a call
    // on hold shows "On hold" rather than its length.
    val status = when {
        state.callRinging -> "Ringing…"
        state.callConnecting -> "Calling…"
        state.callOnHold -> "On hold"
        state.callStartedAt > 0 -> elapsed(now - state.callStartedAt)
        else -> ""
    }
    Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(state.activeCallCompany, color = c.muted, fontSize = 13.sp, fontFamily = sans)
        Text(
            state.activeCallLabel, color = c.text, fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = sans,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp),
        )
        Text(status, color = c.muted, fontSize = 15.sp, fontFamily = sans, modifier = Modifier.padding(top = 4.dp))
        state.activeCallCustomerUrl?.let { url ->
            Pill("Customer page", c.chipBackground, c.text, modifier = Modifier.padding(top = 8.dp)) { state.openCustomer(url) }
        }
        state.otherCall?.let { other ->
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp).clip(RoundedCornerShape(10.dp)).background(c.chipBackground).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    if (state.callsMerged) "Merged with ${other.label}" else "On hold: ${other.label}",
                    color = c.text, fontSize = 14.sp, fontFamily = sans, modifier = Modifier.weight(1f),
                )
                Pill("End", c.danger, c.onDanger) { state.hangupOne(other.id) }
            }
        }
        Spacer(Modifier.weight(1f))
        // The pad toggle is local to the card, so it resets to closed whenever the card leaves the
        // screen.
        if (pad) {
            val scroll = rememberScrollState()
            // Runs again on each new DTMF string, so the one-line strip scrolls to the latest
            // tones.
            LaunchedEffect(state.dtmfSent) { keypadTabScrollToEnd(scroll) }
            Text(state.dtmfSent, color = c.text, fontSize = 22.sp, fontFamily = sans, maxLines = 1, modifier = Modifier.horizontalScroll(scroll).heightIn(min = 30.dp))
            KeyGrid(state) { state.sendDtmf(it) }
            Spacer(Modifier.height(16.dp))
        }
        // Read once into locals so the hang-up lambda below captures a non-null id and both rows
        // see the same other call.
        val id = state.activeCallId
        val other = state.otherCall
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Control(state, if (state.callMuted) Icons.Filled.MicOff else Icons.Filled.Mic, "Mute", state.callMuted) { state.toggleMute() }
            Control(state, Icons.Filled.Pause, "Hold", state.callOnHold) { state.toggleHold() }
            Control(state, Icons.Filled.Dialpad, "Keypad", pad) { pad = !pad }
            // With one call, Add call follows canAddCall. With two, Swap and Merge are disabled
            // once the calls are merged, and Merge shows as on.
            if (other == null) {
                Control(state, Icons.Filled.Add, "Add call", false, state.canAddCall) { state.addCall() }
            } else {
                Control(state, Icons.Filled.SwapCalls, "Swap", false, !state.callsMerged) { state.swapCalls() }
                Control(state, Icons.Filled.CallMerge, "Merge", state.callsMerged, !state.callsMerged) { state.mergeCalls() }
            }
        }
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // While merged there are two buttons: one hangs up only the active call by id, the
            // other calls hangup(). Otherwise there is one button calling hangup().
            if (state.callsMerged && id != null) {
                RoundButton(state, Icons.Filled.CallEnd, "Hang up this call", c.chipBackground, c.danger, size = 64) { state.hangupOne(id) }
                RoundButton(state, Icons.Filled.CallEnd, "Hang up all", c.danger, c.onDanger, size = 64) { state.hangup() }
            } else {
                RoundButton(state, Icons.Filled.CallEnd, "Hang up", c.danger, c.onDanger, size = 64) { state.hangup() }
            }
        }
    }
}

/**
 * Whole seconds, with negative spans clamped to zero. 65 000 ms gives "1:05", and 3 725 000 ms
 * gives 3725 s, which is "1:02:05". Below an hour the minutes are not padded.
 */
private fun elapsed(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** The ringing call: caller, line, customer page, Answer and Decline. [onAnswer] runs after answering. */
@Composable
internal fun IncomingCallCard(state: AppState, call: IncomingCall, onAnswer: () -> Unit) {
    val c = state.colors
    // A saved contact name comes first, then the caller name unless it is blank, then the bare
    // number.
    val name = state.contactName(call.callerNumber) ?: call.callerName.ifBlank { call.callerNumber }
    Column(
        Modifier.width(300.dp).clip(RoundedCornerShape(16.dp)).background(c.surface).padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(if (call.company.isBlank()) "Incoming call" else "Incoming call · ${call.company}", color = c.muted, fontSize = 13.sp, fontFamily = sans)
        Text(name, color = c.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = sans, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
        // The number gets its own line only when the name above is not already the number.
        if (name != call.callerNumber) Text(call.callerNumber, color = c.muted, fontSize = 14.sp, fontFamily = sans)
        call.customerUrl?.let { url ->
            Pill("Customer page", c.chipBackground, c.text, modifier = Modifier.padding(top = 8.dp)) { state.openCustomer(url) }
        }
        Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Pill("Decline", c.danger, c.onDanger) { state.decline() }
            // Answers first, then runs onAnswer; in the popup that also brings the main window
            // forward.
            Pill("Answer", c.accent, c.onAccent) { state.answer(); onAnswer() }
        }
    }
}

/** The ringing call in its own small window; tapping it brings the main window forward with [onOpen]. */
@Composable
fun IncomingCallPopup(state: AppState, onOpen: () -> Unit) {
    // Shows nothing while there is no incoming call.
    val call = state.incoming ?: return
    // The 1 dp padding on a border-colored box leaves a thin frame. A tap outside the buttons
    // opens the main window, while the buttons handle their own taps.
    Box(Modifier.clip(RoundedCornerShape(16.dp)).background(state.colors.border).padding(1.dp).clickable(onClick = onOpen)) {
        IncomingCallCard(state, call, onOpen)
    }
}

/** A rounded text button. */
@Composable
internal fun Pill(text: String, background: Color, foreground: Color, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Alpha comes before clickable, so a disabled pill is dimmed to half and ignores taps. A
    // radius of 18 at the 36 dp minimum height gives fully rounded ends.
    Box(
        modifier.heightIn(min = 36.dp).clip(RoundedCornerShape(18.dp)).background(background)
            .alpha(if (enabled) 1f else 0.5f).clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = foreground, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = sans, maxLines = 1) }
}

/** A round icon button; [label] is what it is called for screen readers and tests. */
@Composable
private fun RoundButton(state: AppState, icon: ImageVector, label: String, background: Color, foreground: Color, size: Int = 52, onClick: () -> Unit) {
    // The label is the icon's content description; the button has no visible text.
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(background).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, label, tint = foreground) }
}

/** An in-call control: a round toggle with its name below. */
@Composable
private fun Control(state: AppState, icon: ImageVector, label: String, on: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    val c = state.colors
    // A disabled control is dimmed to 0.4 and ignores taps, while on only changes the circle and
    // icon colors.
    Column(
        Modifier.alpha(if (enabled) 1f else 0.4f).clip(RoundedCornerShape(10.dp)).clickable(enabled = enabled, onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(52.dp).clip(CircleShape).background(if (on) c.accent else c.chipBackground), contentAlignment = Alignment.Center) {
            // The icon has no description; the label text below names the control.
            Icon(icon, null, tint = if (on) c.onAccent else c.text)
        }
        Text(label, color = c.text, fontSize = 12.sp, fontFamily = sans, modifier = Modifier.padding(top = 4.dp))
    }
}
