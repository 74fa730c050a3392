package ca.ls3.softphone.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import ca.ls3.softphone.ui.AppState

/** Clear the in-app toast when a call comes in. */
@Composable
internal fun ClearToastEffect(state: AppState) {
    LaunchedEffect(state.incoming) {
        // Only a new call clears it; the toast stays when the call ends.
        if (state.incoming != null) MessageToast.current = null
    }
}
