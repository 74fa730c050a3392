package ca.ls3.softphone.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.ls3.softphone.core.ListRef

// Top header row of the tasks screen: title and subtitle, the faces sharing the
// selected list, and the new task button.
@Composable
private fun MainHeader(tasks: TaskState, c: SoftphoneColors, ui: TasksUi) {
    val sel = tasks.selected
    // Faces come only from the tasks currently shown, so the sharing count follows what is on
    // screen. Tasks without a face are dropped, and distinct keeps one face per person.
    val people = if (sel is ListRef.List) tasks.shownTasks.mapNotNull { faceOf(it) }.distinct()
    else emptyList()

    val subtitle =
        when (sel) {
            ListRef.Today -> "Yours, from every list"
            // The ranking suffix is added only for a non-blank label. A null label adds nothing.
            ListRef.Mine ->
                "Yours, in every list" +
                    tasks.objectiveLabel?.takeIf { it.isNotBlank() }?.let { " · ranked for $it" }
                        .orEmpty()
            ListRef.Given -> "Given to you by someone else"
            is ListRef.List -> {
                // Falls back to the raw account when no list matches it.
                val company = tasks.lists.firstOrNull { it.account == sel.account }?.company ?: sel.account
                val crew =
                    if (people.isEmpty()) ""
                    else " · shared with ${people.size} ${if (people.size == 1) "person" else "people"}"
                company + crew
            }
        }

    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the title column take the leftover width, so faces and the button keep
        // their size while long text ellipsizes.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = titleOf(tasks),
                color = c.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = sans,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subtitle,
                color = c.muted,
                fontSize = 13.sp,
                fontFamily = sans,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        if (sel is ListRef.List) {
            // Each face is shifted 8dp further left than the previous one, so they overlap.
            Row {
                // At most five faces are drawn, but the subtitle counts everyone. With eight
                // people, five faces appear beside "shared with 8 people".
                people.take(5).forEachIndexed { i, name ->
                    Face(
                        c,
                        name,
                        size = 30,
                        modifier = Modifier.offset(x = (-8 * i).dp).border(2.dp, c.background, CircleShape),
                    )
                }
            }
        }

        Button(
            text = "New task",
            enabled = tasks.ready,
            background = c.fill,
            foreground = c.onFill,
        ) {
            ui.adding = true
        }
    }
}
