package ca.ls3.softphone.ui

import ca.ls3.softphone.core.AvailableUpdate
import ca.ls3.softphone.core.UpdateCheck

/**
 * Download [held] and hand the file to [install]; failure lands in [AppState.updateError].
 * If the first download fails, the release is checked again and, when it offers a different
 * link, that one is downloaded once before anything is surfaced.
 */
internal fun startUpdate(appState: AppState, held: AvailableUpdate, dir: String, install: (String) -> Unit) {
    fun fetch(from: AvailableUpdate) = runCatching {
        UpdateCheck.download(from, dir) { appState.updateProgress = it }
    }
    var got = fetch(held)
    if (got.isFailure) {
        // Cleared so the failed download's last progress isn't shown during the re-check.
        appState.updateProgress = null
        runCatching { UpdateCheck.check() }.getOrNull()?.let { fresh ->
            if (fresh.url != held.url) {
                appState.update = fresh
                // The retry's result replaces the first failure, so only the latest error is
                // surfaced.
                got = fetch(fresh)
            }
        }
    }
    appState.updateProgress = null
    got.fold(
        onSuccess = { file -> runCatching { install(file) }.onFailure { appState.updateError = it.message ?: "$it" } },
        onFailure = { appState.updateError = it.message ?: "$it" },
    )
}
