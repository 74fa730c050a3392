/*
 * Gives the window a 300x430 minimum size and registers it with SupportChat.
 */
package ca.ls3.softphone.desktop

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Dimension

internal fun FrameWindowScope.setWindowMinSize() {
    window.minimumSize = Dimension(300, 430)
    SupportChat.window = window
}
