package ca.ls3.softphone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.TaskAction

/**
 * Renders one tappable row per action, in list order. big enlarges every dimension: 50 vs 44 dp
 * minimum row height, 20 vs 18 dp icons, 15 vs 14 sp text.
 */
@Composable
private fun ActionItems(c: SoftphoneColors, actions: List<TaskAction>, big: Boolean, onAction: (TaskAction) -> Unit) {
    // The divider goes before Delete wherever it sits, so a list starting with Delete would open
    // with a divider.
    actions.forEach { a ->
        // A divider separates Delete from the other actions.
        if (a == TaskAction.Delete) Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp).height(1.dp).background(c.border))
        // This when has no else branch, so a new TaskAction won't compile until it is given a
        // label and icon here.
        val (label, icon) = when (a) {
            TaskAction.Prioritize    -> "Prioritize today" to Icons.Filled.Star
            TaskAction.TakeOffToday  -> "Take off today" to Icons.Filled.StarBorder
            TaskAction.TodayFull     -> "Today is full \u2014 take one off first" to Icons.Filled.StarBorder
            TaskAction.GiveTo        -> "Give to\u2026" to Icons.Filled.PersonAdd
            TaskAction.Snooze        -> "Snooze until tomorrow" to Icons.Filled.Snooze
            TaskAction.Edit          -> "Edit" to Icons.Filled.Edit
            TaskAction.Delete        -> "Delete" to Icons.Filled.Delete
        }
        // Prioritize and TakeOffToday share the notice colour, the tinted fill and semibold text.
        val pinStyle = a == TaskAction.Prioritize || a == TaskAction.TakeOffToday
        // "Today is full" is shown muted, like a disabled row.
        val color = if (pinStyle) c.notice else when (a) { TaskAction.TodayFull -> c.muted; TaskAction.Delete -> c.danger; else -> c.text }
        // Only pinned and Delete icons take the label colour; every other icon is muted.
        val iconTint = if (pinStyle) color else if (a == TaskAction.Delete) color else c.muted
        Row(
            Modifier.fillMaxWidth().heightIn(min = if (big) 50.dp else 44.dp)
                .clip(RoundedCornerShape(if (big) 14.dp else 11.dp))
                // Today-related rows get a faint notice-coloured fill; others are transparent.
                .background(if (pinStyle) c.notice.copy(alpha = 0.12f) else c.surface.copy(alpha = 0f))
                // "Today is full" is only a notice and cannot be tapped.
                .clickable(enabled = a != TaskAction.TodayFull) { onAction(a) }
                .padding(horizontal = if (big) 14.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (big) 14.dp else 12.dp)
        ) {
            // The icon has no content description because the label beside it carries the meaning.
            Icon(icon, null, Modifier.size(if (big) 20.dp else 18.dp), tint = iconTint)
            Text(label, color = color, fontSize = if (big) 15.sp else 14.sp, fontWeight = if (pinStyle) FontWeight.SemiBold else FontWeight.Normal, fontFamily = sans)
        }
    }
}
/**
 * Shadow comes before clip so the clip doesn't cut it off; shadow, clip and border share one
 * radius so their outlines line up.
 */
private fun Modifier.shadowCard(c: SoftphoneColors, radius: Int = 12) =
    this.shadow(16.dp, RoundedCornerShape(radius.dp))
        .clip(RoundedCornerShape(radius.dp)).background(c.raised).border(1.dp, c.borderSoft, RoundedCornerShape(radius.dp))
