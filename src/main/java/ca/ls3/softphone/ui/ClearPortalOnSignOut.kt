/*
 * Clears the portal only on a signed-in to signed-out change, keeping the last status in
 * wasSignedIn between calls.
 */
package ca.ls3.softphone.ui

import androidx.compose.runtime.MutableState

internal class ClearPortalOnSignOut(private val portalSignedIn: Boolean, private val state: AppState, private val wasSignedIn: MutableState<Boolean>) {
    suspend operator fun invoke() {
        if (wasSignedIn.value && !portalSignedIn) {
            state.clearPortal()
        }
        wasSignedIn.value = portalSignedIn
    }
}
