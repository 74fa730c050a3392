/*
 * Loads the board for one account off the main thread. On success it stores the board and its time
 * under that account and calls refold.
 */
package ca.ls3.softphone.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TeamState.read(accountId: String) {
    busy = true
    statusKind = StatusKind.None

    val result = withContext(Dispatchers.IO) { runCatching { client.board() } }

    result.onSuccess {
        connected = true
        lastSyncAt = now()
        checkedAt = now()
        statusKind = StatusKind.Info
        // Counts queued plus active calls, so 3 queued and 2 active give 5. A null board or null
        // blocks gives 0.
        statusText = "Loaded ${it?.blocks?.let { b -> b.queued.size + b.active.size } ?: 0} board calls."
        boards = boards + (accountId to it)
        goodAt = goodAt + (accountId to now())
        refold()
    }.onFailure {
        connected = false
        statusKind = StatusKind.Err
        statusText = "Load failed."
    }

    busy = false
}
