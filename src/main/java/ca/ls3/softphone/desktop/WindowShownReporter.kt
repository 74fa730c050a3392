package ca.ls3.softphone.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import ca.ls3.softphone.ui.AppState

/** Tells the support chat and the app state whether the window is shown,
 * that is open and not minimized. */
internal fun reportWindowShown(windowState: WindowState, state: AppState, windowOpen: MutableState<Boolean>) {
    // Open but minimized counts as not shown; both listeners receive the same value.
    val shown = windowOpen.value && !windowState.isMinimized
    SupportChat.windowShown(shown)
    state.shown = shown
}
