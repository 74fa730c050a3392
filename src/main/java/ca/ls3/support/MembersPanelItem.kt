/*
 * Renders one row of a lazy members list: an avatar with a presence dot, the member's name, an
 * "Away" label when away, and a remove button when a group is given. MembersPanelItem holds the
 * member list and the shared AppState, and invoking it with an index builds the row for that
 * member. Each row keeps its own flag that opens PersonMenu. The menu's actions go back into
 * AppState through menuAction and menuChoice, and menuAction sets the direct-message popup fields
 * for anyone other than the current user.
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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

internal class MembersPanelItem(
    private val items: List<AppState.Member>,
    private val state: AppState,
    private val group: String?,
    private val palette: Palette,
    private val online: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, so the lazy list has to be sized from the same list.
        val m = items[index]
        // Remembered per row: tapping the row sets it true, and PersonMenu's dismiss resets it.
        var menu by remember { mutableStateOf(false) }
        // A match with the full id turns off the click modifier below, so the user can't open a
        // menu on themselves.
        val me = m.id.full == state.userId
        Box {
            PersonMenu(state, menu, m.name, onDismiss = { menu = false },
                onThread = { state.menuAction(m) },
                onPick = { item -> state.menuChoice(m.id, item) },
                userId = m.id,
            )
            // The current user's own row is not tappable.
            Row(Modifier.fillMaxWidth()
                .then(if (me) Modifier else Modifier.clickable { menu = true })
                .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Team entries get a rounded square and everyone else a circle.
                val roundShape = if (m.team) RoundedCornerShape(9.dp) else CircleShape
                // The team fill contrasts with the theme, white when dark and ink when light, and
                // the label colour below inverts it.
                val fill = if (m.team) { if (palette.dark) Color.White else palette.ink } else palette.accentTint
                // Any presence value other than Online or Away falls back to the faint colour.
                val dotColor = when (m.seen) {
                    AppState.Seen.Online -> Color(0xFF1F9D61); AppState.Seen.Away -> Color(0xFFD98A10); else -> palette.faint
                }
                Box {
                    Box(Modifier.size(32.dp).clip(roundShape).background(fill), contentAlignment = Alignment.Center) {
                        Text(if (m.team) "LS3" else initials(m.name),
                            color = if (m.team) (if (palette.dark) palette.ground else Color.White) else palette.accent,
                            fontSize = if (m.team) 9.sp else 12.sp, fontWeight = Wt.bold)
                    }
                    // Presence dot.
                    Box(Modifier.align(Alignment.BottomEnd).size(11.dp).clip(CircleShape)
                        .background(palette.card).padding(2.dp).clip(CircleShape)
                        .background(dotColor))
                }
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the name the leftover width, so a long name is cut with an
                // ellipsis and doesn't push the remove button out.
                Column(Modifier.weight(1f)) {
                    Text(m.name, color = if (online) palette.ink else palette.muted, fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                    if (m.seen == AppState.Seen.Away) {
                        Text("Away", color = palette.faint, fontSize = 11.sp)
                    }
                }
                // The remove button shows only when the row is rendered for a group.
                if (group != null) GroupRemoveButton(state, group, m.id, m.name)
            }
        }
    }
}

// Handles the person menu's thread action for a member; a tap on oneself does nothing.
private fun AppState.menuAction(member: AppState.Member) {
    // Repeats the self check, so a call for the current user changes no state.
    if (member.id.full != userId) {
        dmPopupName = dmName(member.id)
        dmTarget = DmTarget.Reply(member.id)
    }
}
