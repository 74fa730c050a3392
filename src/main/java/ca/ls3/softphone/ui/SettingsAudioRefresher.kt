package ca.ls3.softphone.ui

import kotlinx.coroutines.CoroutineScope

// Effect body that refreshes the list of audio devices.
internal class SettingsAudioRefresher(private val state: AppState) {
    suspend operator fun invoke(scope: CoroutineScope) {
        state.refreshAudioDevices()
    }
}
