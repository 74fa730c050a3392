/*
 * Draws one row of a lazily built people list, as an item content function that takes the lazy
 * item scope and an index. The index picks a person from the captured list. The row shows an
 * avatar, the name (dimmed when inactive) and a role-and-status line, and a tap runs a remembered
 * PeoplePaneOpenPerson built from the shared state and that person.
 */
package ca.ls3.support

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class PeoplePaneItemContent(
    private val items: List<AppState.ManagedPerson>,
    private val state: AppState,
    private val palette: Palette,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
            // The index must fall within items, or the lookup throws.
            val m = items[index]
            // Keyed on state and person, so the handler is rebuilt only when either changes.
            val click = remember(state, m) { PeoplePaneOpenPerson(state, m) }
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = click)
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(m.name, false, 34.dp)
                Spacer(Modifier.width(12.dp))
                // Weight 1f gives the text the width left after avatar and spacer, so long lines
                // ellipsize.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        m.name,
                        color = if (m.active) palette.ink else palette.muted,
                        fontSize = 14.sp,
                        fontWeight = Wt.medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // For example, "admin" becomes "Admin".
                    val roleLabel = m.role.replaceFirstChar { it.uppercase() }
                    // Switched off outranks not connected, so only active, connected people show
                    // their email.
                    val detail = when { !m.active -> "Switched off"; !m.connected -> "Not connected yet"; else -> m.email }
                    Text(
                        listOf(roleLabel, detail).joinToString(" \u00B7 "),
                        color = palette.muted,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
    }
}
