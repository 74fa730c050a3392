package ca.ls3.softphone.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.TaskAction
import ca.ls3.softphone.core.TaskRow

// This file holds part of the tasks screen's top-level code: the menu contents,
// the focus settings for the scrim, and the field's content wrapper. The other
// parts of the file hold the remaining members listed below, which this part uses
// or which use it:
//
// private fun act(tasks: TaskState, ui: TasksUi, row: TaskRow, action: TaskAction)
// private fun MenuPopup(c: SoftphoneColors, tasks: TaskState, ui: TasksUi, row: TaskRow, actions: List<TaskAction>)
// private fun ActionItems(c: SoftphoneColors, actions: List<TaskAction>, big: Boolean, onAction: (TaskAction) -> Unit)
// private fun Modifier.shadowCard(c: SoftphoneColors, radius: Int): Modifier
// private fun Scrim(c: SoftphoneColors, onClose: () -> Unit, first: FocusRequester, content: @Composable BoxScope.() -> Unit)
// private fun Field(value: String, onChange: (String) -> Unit, placeholder: String, c: SoftphoneColors, error: String, lines: Int, focus: FocusRequester)

/** Card shown by [MenuPopup]: the row's actions as a list; picking one runs it on the row. */
@Composable
private fun MenuPopupContent(c: SoftphoneColors, actions: List<TaskAction>, tasks: TaskState, ui: TasksUi, row: TaskRow) {
    // Padding after shadowCard puts the 6 dp inset inside the card.
    Column(Modifier.width(300.dp).shadowCard(c, 16).padding(6.dp)) {
        // Keyed on tasks, ui and row, so ActionItems gets the same callback instance across
        // recompositions and a new one only when one of these changes.
        ActionItems(c, actions, false, remember(tasks, ui, row) { { action -> act(tasks, ui, row, action) } })
    }
}

/** Keeps focus inside the [Scrim]: moving out of it is cancelled. */
private val scrimFocusProperties: FocusProperties.() -> Unit = {
    exit = { FocusRequester.Cancel }
}

/** Content wrapper for [Field]: shows the placeholder while the value is empty. */
@Composable
private fun FieldDecoration(value: String, placeholder: String, c: SoftphoneColors, inner: @Composable () -> Unit) {
    // TopStart keeps the placeholder on the first line in multi-line fields.
    Box(contentAlignment = Alignment.TopStart) {
        if (value.isEmpty()) Text(placeholder, color = c.muted, fontSize = 15.sp,
                                    fontFamily = sans)
        // Must always be called, even when the value is empty, because it draws the editable text
        // and cursor; it comes after the placeholder so it sits on top of it.
        inner()
    }
}
