/*
 * Shows a vertical rail of tiles: an inbox slot followed by one slot per company. HostCompanyRail
 * wraps CompanyRail in the app theme so a host app can place it. Each tap rewrites the tab flags
 * and the open company on the shared AppState. A slot is highlighted only while the chat area is
 * showing, meaning neither the private nor the support tab is open.
 */
package ca.ls3.support

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** The company rail as the host app places it beside the chat. */
@Composable
fun HostCompanyRail(state: AppState, modifier: Modifier) = LS3Theme(state.theme) { CompanyRail(state, modifier) }

/** The inbox and each company, as tiles; a dot marks unread conversations. */
@Composable
internal fun CompanyRail(state: AppState, modifier: Modifier) {
    val p = LocalPalette.current
    val onChats = !state.privateTab && !state.supportTab
    Column(modifier.width(68.dp).background(p.side).verticalScroll(rememberScrollState()).padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The inbox dot shows when the second value of any inbox entry is unread.
        RailSlot(onChats && state.inboxTab, state.inbox().any { state.unread(it.second) }, "Inbox", { state.openInbox(false) }) {
            Icon(ChatIcons.inbox, null, tint = p.sideInk)
        }
        // With no company chosen, the first one counts as open; with no companies at all, none is.
        val open = state.openCompany ?: state.companies.firstOrNull()?.spaceId
        state.companies.forEach { co ->
            RailSlot(onChats && !state.inboxTab && open == co.spaceId, co.channels.any(state::unread), co.name, {
                // All three tab flags are cleared before the company is set, so the tap always
                // returns to that company's chats.
                state.inboxTab = false; state.privateTab = false; state.supportTab = false
                state.openCompany = co.spaceId
            }) { CompanyTile(state, co, 40.dp) }
        }
    }
}

@Composable
private fun RailSlot(selected: Boolean, dot: Boolean, label: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    val p = LocalPalette.current
    // The label becomes the content description, because the tile content may be an icon without
    // text.
    Box(Modifier.size(52.dp).clip(RoundedCornerShape(12.dp)).background(if (selected) p.select else Color.Transparent)
        .clickable(onClick = onClick).semantics { contentDescription = label }, contentAlignment = Alignment.Center) {
        content()
        if (dot) Box(Modifier.align(Alignment.TopEnd).padding(4.dp).size(9.dp).clip(CircleShape).background(p.notice))
    }
}
