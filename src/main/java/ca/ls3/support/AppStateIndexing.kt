package ca.ls3.support

import kotlinx.coroutines.delay

/** Saves the index every 30 seconds. */
internal suspend fun AppState.indexForever() {
    while (true) {
        // The wait comes first, so the first save happens 30 seconds in. The loop runs until
        // cancelled.
        delay(30_000)
        saveIndex()
    }
}
