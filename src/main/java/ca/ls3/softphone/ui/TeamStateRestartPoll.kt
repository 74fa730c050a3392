package ca.ls3.softphone.ui

import kotlinx.coroutines.launch

internal fun TeamState.restartPoll() {
    pollJob?.cancel()
    pollJob = scope.launch {
        while (true) {
            // With no company or account, or with the window hidden, the read is skipped, but the
            // 60 s wait still runs.
            if (shown()) company?.account?.let { read(it) }
            delayForPoll(60_000)
        }
    }
}
