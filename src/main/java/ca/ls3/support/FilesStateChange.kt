/*
 * Runs call, then done and load, skipped on failure; busy always clears.
 */
package ca.ls3.support

suspend fun FilesState.change(call: suspend () -> Unit, done: () -> Unit) {
    try {
        call(); done(); load()
    } catch (e: AppState.PortalError) {
        error = e.message
    } finally {
        busy = false
    }
}
