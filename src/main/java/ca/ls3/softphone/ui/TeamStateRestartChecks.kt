/*
 * Replaces any running check loop with one that calls checkAll and then waits 1000 ms, without
 * end.
 */
package ca.ls3.softphone.ui

import kotlinx.coroutines.launch

internal fun TeamState.restartChecks() {
    checksJob?.cancel()
    checksJob = scope.launch {
        while (true) {
            checkedAt = now()
            checkAll()
            delayForChecks(1000)
        }
    }
}
