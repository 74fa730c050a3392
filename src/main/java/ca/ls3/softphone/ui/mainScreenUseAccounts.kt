/*
 * Hands the signed-in accounts and the state's current calling identity to the team state.
 */
package ca.ls3.softphone.ui

import ca.ls3.softphone.core.StoredAccount

internal fun mainScreenUseAccounts(
    team: TeamState,
    signedIn: List<StoredAccount>,
    state: AppState,
) {
    team.useAccounts(signedIn, state.callingAs)
}
