/*
 * Fetches issues for the current range and reason filters off the main thread, clearing busy on
 * either outcome.
 */
package ca.ls3.softphone.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TeamState.loadIssues() {
    busy = true

    val result = withContext(Dispatchers.IO) { runCatching { client.issues(issueRange, issueReason) } }

    result.onSuccess {
        issues = it
        busy = false
    }.onFailure {
        statusKind = StatusKind.Err
        statusText = "Load issues failed."
        busy = false
    }
}
