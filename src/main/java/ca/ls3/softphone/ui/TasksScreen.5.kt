package ca.ls3.softphone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.toColorInt
import ca.ls3.softphone.core.TaskAction
import ca.ls3.softphone.core.TaskRow
import ca.ls3.softphone.core.dueLabel

private val PALETTE = listOf("#4a8fe7", "#46b36b", "#e8a33d", "#e5484d", "#8b5cf6", "#0ea5b7")

// "2026-06-20" to "Jun 20". Anything that does not parse is returned as it is.
private fun humanDate(d: String): String {
    val parts = d.split("-")
    if (parts.size != 3) return d
    val m = parts[1].toIntOrNull() ?: return d
    // toIntOrNull drops leading zeros, so "2026-06-05" gives "Jun 5"; the year is only counted as
    // a part, never parsed.
    val day = parts[2].toIntOrNull() ?: return d
    // Guards the m - 1 index below, so "2026-13-01" is returned unchanged.
    if (m !in 1..12) return d
    return listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")[m - 1] + " " + day
}

@Composable
private fun Pill(
    c: SoftphoneColors,
    active: Boolean,
    label: String,
    onClick: () -> Unit,
) {
    // A 999.dp radius rounds the ends fully at any height. Clip comes before clickable so the
    // ripple keeps the pill shape, and padding comes after so the whole pill is the tap area.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (active) c.fill else c.raised)
            .border(1.dp, if (active) c.fill else c.border, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (active) c.onFill else c.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = sans,
        )
    }
}

// A task card for the today view: list name, due label, title, notes and its actions.
@Composable
private fun TodayCard(
    state: AppState,
    tasks: TaskState,
    ui: TasksUi,
    row: TaskRow,
    wide: Boolean,
    modifier: Modifier,
) {
    val c = state.colors
    val task = row.task
    // Due text is judged against the row's own account's today, so cards from different accounts
    // can be measured from different days.
    val due = dueLabel(task.dueOn, tasks.todayFor(row.account))
    // Menu ownership is keyed by this string: the border brightens and the popup shows only while
    // ui.menuOwner equals it, so it must be unique per card.
    val owner = "card:${row.key}"
    // The menu is only offered when the row has actions.
    val actions = actionsFor(tasks, row)
    val menuable = actions.isNotEmpty()
    // A tap opens the edit sheet when editing is allowed.
    val onEdit = remember(actions, ui, row) {
        {
            if (TaskAction.Edit in actions) ui.edit = row
        }
    }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .alpha(if (tasks.isBusy(row)) 0.55f else 1f)
                .clip(RoundedCornerShape(16.dp))
                .background(c.raised)
                .border(
                    1.dp,
                    c.notice.copy(alpha = if (ui.menuOwner == owner) 0.7f else 0.3f),
                    RoundedCornerShape(16.dp),
                )
                .opensMenu(ui, owner, row, menuable, onEdit)
                .padding(horizontal = if (wide) 16.dp else 14.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(if (wide) 8.dp else 6.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The list it came from.
                Text(
                    text = task.listName ?: "My tasks",
                    color = c.onAvatar,
                    fontSize = 12.sp,
                    fontFamily = sans,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 8.dp)
                        .background(c.avatar, RoundedCornerShape(10.dp))
                        .padding(horizontal = 9.dp, vertical = 2.dp),
                )
                // With no due label the list name, weighted at 1f, takes the full width.
                if (due != null) {
                    Text(
                        text = due.text,
                        color = if (due.urgent) c.notice else c.muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = sans,
                    )
                }
            }
            Text(
                text = task.title,
                color = c.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = sans,
                lineHeight = 21.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Notes, or else the reason, show only on the wide layout.
            if (wide) {
                // Blank notes fall back to why, and a null why gives an empty line; weight(1f)
                // takes the spare height so the action row stays at the bottom of the card.
                Text(
                    text = task.notes?.takeIf { it.isNotBlank() } ?: task.why.orEmpty(),
                    color = c.muted,
                    fontSize = 13.sp,
                    fontFamily = sans,
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
            // The actions: Done, and on the wide layout a button to take the task off today.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = if (wide) 0.dp else 4.dp),
            ) {
                // Completion comes before setting ui.undo, so the undo target is always a row that
                // was just completed.
                val onComplete = remember(tasks, row, ui) {
                    {
                        tasks.complete(row)
                        ui.undo = row
                    }
                }
                // weight(1f) lets Done fill whatever width the optional 44.dp unpin button leaves.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(c.fill)
                        .clickable(onClick = onComplete),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Done",
                        color = c.onFill,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = sans,
                    )
                }
                if (wide) {
                    val onUnpin = remember(tasks, row) { { tasks.unpin(row) } }
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .border(1.dp, c.border, RoundedCornerShape(11.dp))
                            .clickable(onClick = onUnpin),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The title is in the description so a screen reader can tell one card's
                        // button from another.
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = "Take off today: ${task.title}",
                            tint = c.muted,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }
            }
        }
        // The menu shows on the wide layout, for the card that owns it.
        if (wide && ui.menuOwner == owner) {
            MenuPopup(c, tasks, ui, row, actions)
        }
    }
}

// One row of a menu: an icon and a label.
@Composable
private fun MenuItem(
    c: SoftphoneColors,
    icon: ImageVector,
    label: String,
    tint: Color,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // No description, because the label beside the icon is read instead.
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(16.dp))
        Text(
            text = label,
            color = c.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = sans,
        )
    }
}

@Composable
private fun ColorSwatch(c: SoftphoneColors, hex: String, selected: Boolean, onTap: () -> Unit) {
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(
                runCatching { Color(hex.toColorInt()) }.getOrDefault(c.fill),
            )
            .then(if (selected) Modifier.border(2.dp, c.text, RoundedCornerShape(999.dp)) else Modifier)
            .padding(1.dp)
            .clickable(onClick = onTap),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) Icon(Icons.Filled.Check, contentDescription = "Selected colour", tint = Color.White, modifier = Modifier.size(16.dp))
    }
}
