package ca.ls3.softphone.ui

import ca.ls3.softphone.core.CallOutcomeClient
import ca.ls3.softphone.core.ChatTransport

/**
 * Work out which agent answered each recent unanswered inbound call that came through a queue.
 *
 * Asks [CallOutcomeClient] per call and writes the answerer back into the call log. Runs are
 * serialised behind [AppState.reconcileTurn]; which candidates are due for an ask is left to
 * [AppState.outcomeAsks].
 *
 *  1. Find the candidates (inbound + unanswered + no answerer yet + carrying a queue name +
 *     inside [RECONCILE_WINDOW_MS]) and let [AppState.outcomeAsks] pick the due ones.
 *  2. Ask every due candidate; each is enriched independently.
 *  3. Persist once (if anything changed).
 */
internal suspend fun reconcileCallLog(appState: AppState, opened: Boolean, transport: ChatTransport) {
    // The screen-open caller waits its turn; a background caller only runs if no other
    // background caller is already waiting.
    if (opened) appState.reconcileTurn.lock()
    else if (appState.reconcileWaiting.tryLock()) {
        // Holding reconcileWaiting while waiting means only one background caller queues up; any
        // others return at once.
        try {
            appState.reconcileTurn.lock()
        } finally {
            // Released once the turn is held, or if the wait is cancelled, so the next background
            // caller can queue.
            appState.reconcileWaiting.unlock()
        }
    } else return
    try {
        val changed = run {
            // Works on a snapshot, so the filter and due-check never walk the live log while
            // entries are written back.
            val entries = appState.callLog.toList()
            val candidates = entries.filter {
                it.direction == "in" && !it.answered && it.answeredBy == null &&
                    !it.queue.isNullOrBlank() && Platform.nowMillis() - it.timestamp < RECONCILE_WINDOW_MS
            }
            val toAsk = appState.outcomeAsks.due(candidates, Platform.nowMillis(), opened)
            var written = false
            for (entry in toAsk) {
                // Falls back to the first active account when no label matches; with no accounts
                // the entry is skipped.
                val account = appState.activeAccounts.firstOrNull { it.label == entry.company }
                    ?: appState.activeAccounts.firstOrNull() ?: continue
                // Any failure, including building the client, skips only this entry.
                val outcome = runCatching {
                    CallOutcomeClient(transport, "https://${account.server}", "${account.extension}:${account.password}")
                        .outcome(entry.number, entry.timestamp / 1000)
                }.getOrNull() ?: continue
                val who = outcome.answeredBy ?: continue
                // Re-found in the live log by timestamp and number, because the snapshot's
                // positions may no longer match.
                val idx = appState.callLog.indexOfFirst { it.timestamp == entry.timestamp && it.number == entry.number }
                if (idx >= 0) {
                    appState.callLog[idx] = appState.callLog[idx].copy(answeredBy = who)
                    written = true
                }
            }
            written
        }
        // A failed save is ignored; the in-memory log keeps the answerers.
        if (changed) runCatching { appState.callLogStore.replaceAll(appState.callLog.toList()) }
    } finally {
        appState.reconcileTurn.unlock()
    }
}
