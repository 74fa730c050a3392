package ca.ls3.softphone.ui

import kotlinx.coroutines.CoroutineScope

// Effect body that marks the recents list as seen.
internal class PhoneRecentsSeenMarker(private val state: AppState) {
    /**
     * Marks recents seen again each time the effect launches or restarts.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        state.markRecentsSeen()
    }
}
