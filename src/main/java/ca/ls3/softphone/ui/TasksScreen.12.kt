package ca.ls3.softphone.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.ListRef
import ca.ls3.softphone.core.TaskRow

// Filter chip: the outer box takes the taps, the inner pill shows the press indication.
@Composable
private fun rowsHeaderChip(ui: TasksUi, c: SoftphoneColors, text: String, f: Filter) {
    val on = ui.filter == f
    // One interaction source links the two boxes: the 44dp outer box takes the presses and shows
    // nothing, while the pill draws the feedback. It is remembered so it survives recomposition.
    val press = remember { MutableInteractionSource() }
    Box(
        modifier =
            Modifier.height(
                    44.dp,
                ).selectable(
                    selected = on,
                    interactionSource = press,
                    indication = null,
                    role = Role.RadioButton,
                    // Tapping the active filter resets it to everyone.
                    onClick = { ui.filter = if (on) Filter.Everyone else f },
                ),
        contentAlignment = Alignment.Center,
    ) {
        // The clip comes before the indication so the press ripple stays inside the rounded pill
        // and does not fill the whole tap area.
        Text(
            text,
            modifier =
                Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .indication(
                        press,
                        LocalIndication.current,
                    ).background(
                        if (on) c.chipBackground else c.background,
                        RoundedCornerShape(14.dp),
                    ).border(
                        1.dp,
                        if (on) c.chipBackground else c.border,
                        RoundedCornerShape(14.dp),
                    ).padding(
                        horizontal = 11.dp,
                        vertical = 6.dp,
                    ),
            color = if (on) c.accent else c.onAvatar,
            fontSize = 12.sp,
            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = sans,
        )
    }
}

private fun tasksSelect(
    tasks: TaskState,
    it: ListRef,
) {
    tasks.select(it)
}

private fun tasksSetNewListFor(
    ui: TasksUi,
    it: String,
) {
    ui.newListFor = it
}

private fun tasksRowKey(it: TaskRow): Any = it.key

private fun LazyListScope.tasksRows(
    rows: List<TaskRow>,
    state: AppState,
    tasks: TaskState,
    ui: TasksUi,
) {
    // Rows are keyed by their own key so item state follows a row when the list changes order. Two
    // rows with the same key make the lazy list throw, so keys must be unique.
    items(rows, key = { tasksRowKey(it) }) { row ->
        TaskRowItem(row, state, tasks, ui)
    }
}
