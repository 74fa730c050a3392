package ca.ls3.softphone.ui

import kotlinx.coroutines.CoroutineScope

// Effect body that marks the recents list as seen.
internal class MainRecentsSeenMarker(private val state: AppState) {
    /**
     * Invoked with the effect's scope; marks recents seen on every effect restart.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        state.markRecentsSeen()
    }
}
