/*
 * Click handler that clears the manage message and error, then opens the given managed person.
 */
package ca.ls3.support

internal class PeoplePaneOpenPerson(
    private val state: AppState,
    private val m: AppState.ManagedPerson,
) : () -> Unit {
    override fun invoke() {
        state.manageMsg = null
        state.manageErr = null
        state.personOpen = m
    }
}
