package ca.ls3.softphone.ui

import kotlinx.coroutines.delay

internal suspend fun mainScreenRefreshDnd(state: AppState) {
    // Refresh the DND status once a minute.
    while (true) {
        // The first refresh runs at once; the loop ends only when the coroutine is cancelled.
        state.refreshDndEverywhere()
        delay(60_000)
    }
}
