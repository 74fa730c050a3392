package ca.ls3.softphone.ui

import ca.ls3.softphone.core.ChatTransport
import ca.ls3.softphone.core.StoredAccount

/**
 * Refresh the account-wide ("Everywhere") DND flag for every account in [list], one call per
 * account.
 */
internal fun refreshDndEverywhere(appState: AppState, list: List<StoredAccount>, transport: ChatTransport) {
    for (a in list) {
        val on = runCatching { appState.dndClient(transport, a).all() }.getOrNull() ?: continue
        // The portal reporting "off" for an account marked on everywhere clears the local mark.
        // A failed read never clears it (handled by `?: continue`).
        if (!on && appState.dndEverywhere[a.label] == true && appState.dndAccounts.contains(a.label)) {
            appState.clearLocalDnd(a.label)
        }
        // Only reached after a successful read, so a failed read leaves the previous flag as it
        // was.
        appState.dndEverywhere[a.label] = on
    }
}
