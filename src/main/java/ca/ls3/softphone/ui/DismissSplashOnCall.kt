/*
 * Hides the splash once AppState has an incoming or active call, and otherwise leaves it
 * unchanged.
 */
package ca.ls3.softphone.ui

import androidx.compose.runtime.MutableState

internal class DismissSplashOnCall(private val state: AppState, private val splash: MutableState<Boolean>) {
    suspend operator fun invoke() {
        if (state.incoming != null || state.activeCallId != null) splash.value = false
    }
}
