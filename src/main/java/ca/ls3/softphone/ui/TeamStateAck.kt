/*
 * Acknowledges one call on the IO dispatcher and reports the outcome in the status fields.
 */
package ca.ls3.softphone.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TeamState.ack(uniqueid: String) {
    busy = true
    statusKind = StatusKind.None

    val result = runCatching { withContext(Dispatchers.IO) { client.ack(uniqueid) } }

    result.onSuccess {
        statusKind = StatusKind.Info
        statusText = "Call acknowledged."
        // Records the call as handled under an account#id key, which starts with "null#" when
        // company is null.
        handled = handled + "${company?.account}#$uniqueid"
    }.onFailure {
        statusKind = StatusKind.Err
        statusText = "Ack failed."
    }

    busy = false
}
