/*
 * Draws one conversation row from AppState and calls onClick when the row is tapped. A
 * direct-message row shows an avatar and any other row shows the company tile. Beside it sit a
 * name line with favourite and muted marks and a subtitle line, and at the far right a mention
 * mark and either a count badge or an unread dot. Each value is read from state as the row
 * composes, so the row changes when that state changes.
 */
package ca.ls3.support

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One conversation in a list: its tile, name, company and latest line, with unread and mention marks. */
@Composable
fun ChatRow(state: AppState, co: Company, ch: Channel, onClick: () -> Unit) {
    val p = LocalPalette.current
    val id = ch.roomId
    val unread = state.unread(ch)
    val dm = state.isDm(id)
    // Only the row whose room is state.openChannel gets the select colour; every other row stays
    // transparent.
    Row(Modifier.fillMaxWidth().background(if (state.openChannel == id) p.select else Color.Transparent)
        .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The avatar flag is true only when the peer's localpart starts with "ls3-"; a null peer
        // or localpart gives false through the == true check.
        if (dm) Avatar(ch.name, ch.peer?.localpart?.startsWith("ls3-") == true, 36.dp) else CompanyTile(state, co, 36.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, false) lets a long name shrink and end in an ellipsis without filling
                // the row, so the star and muted tag sit right after it.
                Text((if (dm) "" else "# ") + ch.name, Modifier.weight(1f, false), color = p.ink, fontSize = 14.sp,
                    fontWeight = if (unread) Wt.bold else Wt.medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (id.full in state.favourites) Text(" ★", color = p.notice, fontSize = 12.sp)
                if (state.isMuted(id)) Text(" · muted", color = p.faint, fontSize = 11.sp)
            }
            val sub = listOfNotNull(co.name.takeIf { !dm && co.spaceId != Session.PRIVATE_ID }, state.previews[id]).joinToString(" · ")
            if (sub.isNotEmpty()) Text(sub, color = p.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (state.mentionUnread(id)) Text("@", Modifier.padding(start = 6.dp), color = p.notice, fontWeight = Wt.bold)
        // A room absent from newCount counts as 0, so a count badge appears only for n > 0, and
        // the plain 8 dp dot only when there is no count but the room is unread.
        val n = state.newCount[id] ?: 0
        if (n > 0) Text("$n", Modifier.padding(start = 6.dp).clip(CircleShape).background(p.notice).padding(horizontal = 6.dp),
            color = p.onNotice, fontSize = 11.sp)
        else if (unread) Box(Modifier.padding(start = 6.dp).size(8.dp).clip(CircleShape).background(p.notice))
    }
}
