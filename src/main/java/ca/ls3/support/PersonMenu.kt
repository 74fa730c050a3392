/*
 * Two controls for a person: a dropdown opened from a person's name, and a two-tap button that
 * removes a member from a group room. The menu closes itself before running either action. The
 * remove button draws nothing until three things hold: the group's company is known, the member is
 * not the signed-in user, and the member is found in that company's people. It loads that list
 * once if it is missing.
 */
package ca.ls3.support

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.UserId

/**
 * The menu a person's name opens: a quick message ([onThread]) or their direct conversation
 * ([onPick] with "message"). Shown while [open].
 */
@Composable
fun PersonMenu(
    state: AppState, open: Boolean, name: String, onDismiss: () -> Unit, onThread: () -> Unit,
    onPick: (String) -> Unit, userId: UserId? = null,
) {
    val p = LocalPalette.current
    DropdownMenu(open, onDismiss, containerColor = p.card) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
            Text(name, color = p.ink, fontSize = 15.sp, fontWeight = Wt.semiBold)
            userId?.let { Text(it.full, color = p.muted, fontSize = 12.sp) }
        }
        // The actions are hidden only for the signed-in user's own id. A null userId differs from
        // a non-null signed-in id, so the actions show.
        if (userId?.full != state.userId) {
            // Dismisses first, then hands off to the caller.
            DropdownMenuItem({ Text("Send a quick message") }, { onDismiss(); onThread() })
            DropdownMenuItem({ Text("Open direct messages") }, { onDismiss(); onPick("message") })
        }
    }
}

/** Takes a member out of the group room [group], after a second tap to confirm. */
@Composable
fun GroupRemoveButton(state: AppState, group: String, id: UserId, name: String) {
    val g = state.groups
    val cid = g.info(RoomId(group))?.company ?: return
    if (id.full == state.userId) return
    var ask by remember { mutableStateOf(false) }
    // Loads the company's people only when none are stored yet.
    LaunchedEffect(cid) { if (g.people[cid] == null) g.loadPeople(cid) }
    val person = g.people[cid]?.firstOrNull { it.mxid == id.full } ?: return
    // The first tap arms the button and paints it in the warning colour; the second removes the
    // member and disarms it again.
    PlainButton(if (ask) "Remove $name?" else "Remove", {
        if (ask) g.remove(RoomId(group), person)
        ask = !ask
    }, enabled = !g.busy, danger = ask)
}
