/*
 * Fetches callers for the current range and number filters on the IO dispatcher and replaces the
 * list on success.
 */
package ca.ls3.softphone.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TeamState.loadCallers() {
    busy = true

    val result = withContext(Dispatchers.IO) { runCatching { client.callers(callerRange, callerNumber) } }

    result.onSuccess {
        callers = it
        busy = false
    }.onFailure {
        statusKind = StatusKind.Err
        statusText = "Load callers failed."
        busy = false
    }
}
