package ca.ls3.softphone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.TaskRow
import kotlin.ranges.coerceAtLeast

// The "today" section: a header line with the count, then the task cards and a
// placeholder spot while there are free slots (at most three tasks for today).
@Composable
private fun TodaySection(state: AppState, tasks: TaskState, ui: TasksUi, wide: Boolean) {
    val c = state.colors
    val today = tasks.today
    Column(
        modifier = Modifier.padding(top = if (wide) 0.dp else 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.padding(start = if (wide) 0.dp else 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Star, null, Modifier.size(16.dp), tint = c.notice)
            Text(
                "TODAY · ${today.size} OF 3",
                color = c.notice,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = sans,
                letterSpacing = 1.sp,
            )
            if (wide) {
                Text(
                    "· yours, from every list",
                    color = c.muted,
                    fontSize = 12.sp,
                    fontFamily = sans,
                )
            }
        }
        // When free is zero or below, the spot is hidden, so spotText is never shown.
        val free = 3 - today.size
        val spotText = when (free) {
            1 -> "One more spot for today"
            // An empty day shows how to add a task, worded for right-click on wide layouts and
            // press-and-hold otherwise.
            3 -> if (wide) "Right-click a task and choose Prioritize today" else "Press and hold a task to put it here"
            else -> "$free more spots for today"
        }
        if (wide) {
            // Min intrinsic height lets the fillMaxHeight cards and spot all match the tallest
            // card.
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                today.forEach { TodayCard(state, tasks, ui, it, wide, Modifier.weight(1f).fillMaxHeight()) }
                // The minimum height gives the spot a visible size when no card sets the row
                // height.
                if (free > 0) Spot(c, spotText, Modifier.weight(1f).fillMaxHeight().heightIn(min = 60.dp))
                // Fillers keep the row at three equal weights, so a card always takes one third of
                // the width. With one task that is card, spot and one spacer; with none, spot and
                // two spacers; with three, no filler.
                repeat((free - 1).coerceAtLeast(0)) { Spacer(Modifier.weight(1f)) }
            }
        } else {
            today.forEach { TodayCard(state, tasks, ui, it, wide, Modifier.fillMaxWidth()) }
            if (free > 0) Spot(c, spotText, Modifier.fillMaxWidth().height(46.dp))
        }
    }
}
