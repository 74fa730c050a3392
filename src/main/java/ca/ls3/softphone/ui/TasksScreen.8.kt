package ca.ls3.softphone.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import ca.ls3.softphone.core.TaskAction
import ca.ls3.softphone.core.TaskRow

// Opens the row's menu on a secondary press or a long click; a plain click runs onClick.
@Composable
private fun Modifier.opensMenu(
    ui: TasksUi,
    owner: String,
    row: TaskRow,
    enabled: Boolean,
    onClick: () -> Unit
): Modifier {
    // The pointer loop and long-click lambda are keyed only on owner and enabled, so they read the
    // latest row through this instead of restarting when the row changes.
    val current by rememberUpdatedState(row)
    var size by remember { mutableStateOf(IntSize.Zero) }
    DisposableEffect(owner) {
        onDispose {
            // Closes the menu only if this row still holds it, so another row's open menu stays
            // open.
            if (ui.menuOwner == owner) ui.closeMenu()
        }
    }
    return this
        .onSizeChanged { size = it }
        .pointerInput(owner, enabled) {
            // Disabled rows ignore secondary presses; enabled is a key, so enabling restarts this
            // block.
            if (!enabled) return@pointerInput
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                        // Position is local to the row, truncated to whole pixels.
                        val at = event.changes.first().position
                        event.changes.forEach { it.consume() }
                        ui.openMenu(owner, current, IntOffset(at.x.toInt(), at.y.toInt()))
                    }
                }
            }
        }
        .combinedClickable(
            enabled = enabled,
            // A long click anchors the menu a quarter of the way in, at the row's bottom edge.
            onLongClick = if (enabled) {
                { ui.openMenu(owner, current, IntOffset(size.width / 4, size.height)) }
            } else null,
            onClick = onClick
        )
}

@Composable
private fun MenuPopup(
    c: SoftphoneColors,
    tasks: TaskState,
    ui: TasksUi,
    row: TaskRow,
    actions: List<TaskAction>
) {
    val at = ui.menuAt
    Popup(
        popupPositionProvider = remember(at) { MenuPosition(at) },
        onDismissRequest = { ui.closeMenu() },
        properties = PopupProperties(focusable = true)
    ) {
        TaskMenu(c, actions, tasks, ui, row)
    }
}
