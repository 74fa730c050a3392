/*
 * Callback bound to one person; invoking it calls state.startDm for them.
 */
package ca.ls3.support

internal class NewDmPaneStartDm(private val state: AppState, private val u: AppState.Person) : () -> Unit {
    override fun invoke() {
        state.startDm(u)
    }
}
