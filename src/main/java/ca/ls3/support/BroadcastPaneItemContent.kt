/*
 * Renders one selectable row for each company/channel pair in a lazy list, reading the checked
 * state from a shared snapshot map keyed by the channel's full room id. Both the row click and the
 * checkbox go through one remembered setter, so the two controls act on the same map entry. Rows
 * whose company lies outside the space `gid` are indented further and drawn with a smaller tile.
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Row content for each (company, channel) entry of the broadcast pane's lazy list.
class BroadcastPaneItemContent(
    private val items: List<Pair<Company, Channel>>,
    private val chosen: SnapshotStateMap<String, Boolean>,
    private val gid: String,
    private val keys: List<String>,
    private val palette: Palette,
    private val state: AppState,
    private val standalone: Boolean,
    private val label: String,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val (co, ch) = items[index]
        // A missing key counts as unchecked, so the map needs entries only for channels that have
        // been set.
        val on = chosen[ch.roomId.full] == true
        // Any company whose space id differs from `gid` counts as a sub-company. For example,
        // `gid` "A" with spaceId "B" gives sub = true, a 40dp indent and a 26dp tile.
        val sub = co.spaceId.full != gid
        // Keyed on sub, ch and keys, so the setter is rebuilt only when one of these changes.
        val set = remember(sub, ch, keys) { SetChosen(sub, chosen, ch, keys) }
        // Also keyed on `on`, because the click handler is built from the current checked value
        // and would go stale without it.
        val onClick = remember(set, on) { FlipOnClick(set, on) }
        val onCheckedChange = remember(set) { ForwardSetter(set) }
        Row(
            Modifier.fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(start = if (sub) 40.dp else 16.dp, end = 16.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = on,
                onCheckedChange = onCheckedChange,
                colors = CheckboxDefaults.colors(checkedColor = palette.accent),
            )
            CompanyTile(state, co, size = if (sub) 26.dp else 30.dp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(co.name, color = palette.ink, fontSize = 14.sp)
                // In standalone mode the caption is hidden and only the company name shows.
                if (!standalone) Text(
                    if (sub) "Sub-company of $label" else "Provider itself",
                    color = palette.faint, fontSize = 11.sp,
                )
            }
        }
    }
}
