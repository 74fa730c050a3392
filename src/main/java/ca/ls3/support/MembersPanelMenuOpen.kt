/*
 * Callback that sets the shared menu flag to true, never back to false.
 */
package ca.ls3.support

import androidx.compose.runtime.MutableState

private class MembersPanelMenuOpen(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menu.value = true
    }
}
