/*
 * Applies a given portal profile to AppState; a null profile does nothing.
 */
package ca.ls3.softphone.ui

internal class ApplyPortalProfile(private val portal: PortalProfile?, private val state: AppState) {
    suspend operator fun invoke() {
        portal?.let { state.applyPortal(it) }
    }
}
