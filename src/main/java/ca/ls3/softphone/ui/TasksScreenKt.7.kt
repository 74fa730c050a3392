package ca.ls3.softphone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.ListRef

// One row of the lists pane: a selectable list entry, or a plain button when it has no list.
@Composable
private fun ListsPaneEntry(
    name: String, count: Int?,
    ref: ListRef?,
    tasks: TaskState,
    c: SoftphoneColors,
    onPick: (ListRef) -> Unit,
    onClick: () -> Unit = { ref?.let(onPick) },
) {
    // The null check keeps a button row from showing as selected when no list is selected and
    // tasks.selected is also null.
    val active = ref != null && ref == tasks.selected
    // Rows with a list are exposed as selectable tabs so their selected state is announced. Rows
    // without one are plain buttons. Inactive rows get a fully transparent background.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (active) c.chipBackground else c.raised.copy(alpha = 0f))
            .then(
                if (ref != null) Modifier.selectable(selected = active, onClick = onClick, role = Role.Tab)
                else Modifier.clickable(onClick = onClick, role = Role.Button),
            )
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name takes the leftover width and is cut with an ellipsis, so the count always stays
        // visible.
        Text(
            name,
            color = if (active) c.accent else if (ref == null) c.muted else c.text,
            fontSize = 14.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = sans, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
        // A null count hides the badge, but zero still shows as "0".
        if (count != null) Text(count.toString(), color = c.muted, fontSize = 12.sp, fontFamily = sans)
    }
}
