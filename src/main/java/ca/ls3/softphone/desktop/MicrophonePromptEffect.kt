package ca.ls3.softphone.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import ca.ls3.softphone.ui.AppState

/** Ask for the microphone once there is an account to call with. */
@Composable
internal fun MicrophonePromptEffect(state: AppState) {
    // Keyed on Unit, so this runs once; accounts added later bring no prompt.
    LaunchedEffect(Unit) {
        if (state.accounts.isNotEmpty()) askForTheMicrophoneNow()
    }
}
