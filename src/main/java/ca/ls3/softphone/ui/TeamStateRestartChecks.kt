package ca.ls3.softphone.ui

internal suspend fun TeamState.restartChecks() {
    // Runs until cancelled; each round takes the checkAll time plus 1000 ms.
    while (true) {
        checkedAt = now()
        checkAll()
        delayForChecks(1000)
    }
}
