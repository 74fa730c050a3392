/*
 * Flow collector that persists popup window positions as they are emitted.
 */
package ca.ls3.softphone.desktop

import androidx.compose.ui.window.WindowPosition
import kotlinx.coroutines.flow.FlowCollector

internal object PopupPositionSaver : FlowCollector<WindowPosition> {
    override suspend fun emit(value: WindowPosition) {
        // Only absolute positions are saved; platform-default and aligned positions are ignored.
        if (value is WindowPosition.Absolute) savePopupPosition(value)
    }
}
