package ca.ls3.softphone.ui

internal suspend fun TeamState.restartPoll() {
    while (true) {
        // With no company or account the read is skipped, but the 60 s wait still runs.
        company?.account?.let { read(it) }
        delayForPoll(60_000)
    }
}
