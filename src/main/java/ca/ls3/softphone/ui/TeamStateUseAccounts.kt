package ca.ls3.softphone.ui

import ca.ls3.softphone.core.DashboardClient
import ca.ls3.softphone.core.StoredAccount

/**
 * Swaps the watched accounts for these. Clients of accounts whose server,
 * extension and password are unchanged are kept; the others are built anew,
 * and cached results of accounts that changed or went away are dropped.
 */
internal fun TeamState.useAccounts(accounts: List<StoredAccount>, callingAs: String) {
    val marks = accounts.associate { it.label to "${it.server}|${it.extension}|${it.password}" }
    // Account order is part of the signature, so a mere reorder refreshes state but keeps every
    // client.
    val mark = accounts.joinToString("¦") { "${it.label}|${marks[it.label]}" }
    // A calling account not in the list selects nothing.
    val acc = if (marks.containsKey(callingAs)) callingAs else null
    if (mark == signature && acc == selected) return
    if (mark != signature) {
        // Must run before accountMarks is replaced, as it compares new marks with the old ones.
        val same = marks.filter { (label, m) -> accountMarks[label] == m }.keys
        signature = mark
        accountMarks = marks
        clients = accounts.associate { a ->
            a.label to (clients[a.label]?.takeIf { a.label in same }
                ?: DashboardClient(transport, "https://${a.server}", "${a.extension}:${a.password}"))
        }
        boards = boards.filterKeys { it in same }
        goodAt = goodAt.filterKeys { it in same }
        lags = lags.filterKeys { it in same }
        failures = failures.filterKeys { it in same }
        // The text before the first '#' is the account label.
        handled = handled.filter { it.substringBefore('#') in same }.toSet()
        triedAt.keys.retainAll(same)
    }
    // The calling account may be tried again at once; switching to another
    // account closes the issues and callers drawers.
    if (acc != null) triedAt.remove(acc)
    if (acc != selected) { issuesOpen = false; callersOpen = false }
    selected = acc
    refold()
    actionError = null
    if (watchers > 0) restartChecks()
    if (viewers > 0) restartPoll()
}
