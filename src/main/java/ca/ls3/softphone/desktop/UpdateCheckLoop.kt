package ca.ls3.softphone.desktop

import ca.ls3.softphone.ui.AppState
import kotlinx.coroutines.delay

/** Runs update check on launch and every hour thereafter. */
internal suspend fun updateCheckLoop(state: AppState) {
    while (true) {
        state.checkForUpdate()
        // 3_600_000 ms is one hour; the first check runs before any wait.
        delay(3_600_000L)
    }
}
