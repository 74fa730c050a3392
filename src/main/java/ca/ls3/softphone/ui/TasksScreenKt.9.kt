package ca.ls3.softphone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.PhoneTask
import ca.ls3.softphone.core.TaskRow

/** The confirm‑delete dialog's contents: the prompt, a cancel button and the
 *  destructive action button — the real consequence spelled out. */
@Composable
private fun ColumnScope.deleteDialogBody(c: SoftphoneColors, row: TaskRow, tasks: TaskState, ui: TasksUi) {
    Text(
        "Delete this task?",
        color = c.text,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = sans,
    )
    Spacer(Modifier.height(8.dp))
    Text(
        text = "“${row.task.title}” is deleted for everyone who can see it.",
        color = c.muted,
        fontSize = 13.sp,
        fontFamily = sans,
    )
    Spacer(Modifier.height(18.dp))
    Row(
        modifier = Modifier.align(Alignment.End),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Cancel only clears the pending row; nothing is deleted.
        Button("Cancel", c.surface, c.text, onClick = { ui.delete = null })
        // The dialog closes only after the row has been deleted; both buttons close it by clearing
        // ui.delete.
        Button("Delete", c.danger, c.onDanger, onClick = { tasks.delete(row); ui.delete = null })
    }
}

/** Marks a region as a polite live region so TalkBack announces it when its
 *  content changes. */
private fun androidx.compose.ui.semantics.SemanticsPropertyReceiver.politeLiveRegion() {
    // Polite waits for current speech to finish rather than interrupting it.
    liveRegion = LiveRegionMode.Polite
}

/** First letter, upper‑cased. */
private fun initialLetter(it: String): String = it.take(1).uppercase()

// Dashed rounded outline drawn behind a spot in the given edge color.
private fun DrawScope.drawSpotRing(edge: Color) {
    // Converted at draw time so the radius follows screen density.
    val r = CornerRadius(14.dp.toPx())
    val hair = 1.dp.toPx()
    // The intervals alternate on and off lengths: 6dp dash, 4dp gap, so at density 2 that is 12px
    // drawn and 8px skipped.
    val dash = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
    drawRoundRect(
        color = edge,
        cornerRadius = r,
        style = Stroke(width = hair, pathEffect = dash),
    )
}

/** Completes the row on the spot and offers it for undo. */
private fun completeWithUndo(tasks: TaskState, row: TaskRow, ui: TasksUi) {
    tasks.complete(row)
    // Set after completion so the undo offer always refers to a row that is already complete.
    ui.undo = row
}

/** Gives the "complete" control a label that names the task. */
private fun Modifier.markDoneDescription(task: PhoneTask) = semantics {
    // The title makes each row's control distinct to TalkBack, e.g. "Done: Call back" rather than
    // a bare "Done".
    contentDescription = "Done: ${task.title}"
}

/** Records the menu's measured size. */
private fun Modifier.opensMenuSizeChanged(sizeState: MutableState<IntSize>) =
    onSizeChanged { sizeState.value = it }

/** Clears the open menu when its owner leaves the composition. */
private fun DisposableEffectScope.OpensMenuOnDispose(ui: TasksUi, owner: String): DisposableEffectResult =
    onDispose { if (ui.openMenu == owner) ui.openMenu = null }
