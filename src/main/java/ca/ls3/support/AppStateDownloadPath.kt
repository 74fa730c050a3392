/*
 * Downloads an update, reporting progress into updateProgress; if that fails, it checks for an
 * update once, stores it in update, and retries with it.
 */
package ca.ls3.support

suspend fun AppState.downloadPath(update: AvailableUpdate): Result<String> {
    val first = runCatching { Platform.downloadUpdate!!.invoke(update) { p -> updateProgress = p } ?: error("The update did not download.") }
    val error = first.exceptionOrNull() ?: return first
    return runCatching {
        // With no check function or no newer update, the first error is rethrown.
        val again = Platform.checkUpdate?.invoke() ?: throw error
        this.update = again
        Platform.downloadUpdate!!.invoke(again) { p -> updateProgress = p } ?: throw error
    }
}
