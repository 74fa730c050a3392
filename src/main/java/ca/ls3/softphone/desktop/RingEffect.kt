package ca.ls3.softphone.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import ca.ls3.softphone.ui.AppState

/**
 * Ring for an incoming call unless its account is on do-not-disturb.
 * With no call, stop ringing and ring for any critical network alert
 * that has not been acknowledged yet.
 */
@Composable
internal fun RingEffect(state: AppState) {
    // Restarts whenever the incoming call or the alert list changes, so ringing follows both.
    LaunchedEffect(state.incoming, state.network.alerts) {
        if (state.incoming != null) {
            val company = state.incoming?.company ?: ""
            if (!state.isDnd(company)) {
                // Each account has its own ringtone.
                val ringtone = state.accounts.firstOrNull { it.label == company }?.ringtoneUri
                // Alert ringing gives way before the call ringtone starts.
                netAlerting?.yieldToCall()
                Ringer.start(ringtone)
            }
        } else {
            Ringer.stop()
            if (state.network.alerts.any { it.isCritical && !it.acknowledged }) {
                // A failure to ring for the alert is swallowed, so the effect still completes.
                runCatching { netAlerting?.ring(false) }
            }
        }
    }
}
