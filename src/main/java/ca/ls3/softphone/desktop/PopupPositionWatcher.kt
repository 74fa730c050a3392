package ca.ls3.softphone.desktop

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState

/**
 * Collects popup position changes and persists the absolute ones.
 */
private suspend fun watchPopupPosition(popupState: WindowState) {
    // Emits the current position first, then only when it differs; never completes.
    snapshotFlow { popupState.position }.collect(PopupPositionSaver)
}
