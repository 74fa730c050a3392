package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.clientserverapi.client.SyncState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge

/** Watch a signed-in [c]: wait for the first signal from its login state
 *  or its sync state, then ask for the account's state and sign out when
 *  the client is logged out or the account is deactivated or gone.
 *
 *  On a deactivation the account is remembered once sign-out has
 *  finished. */
internal suspend fun AppState.watchSignedIn(c: MatrixClient) {
    // Leading STOPPED sync states are dropped, so an idle client is not a signal. first() stops
    // collecting both flows after one value.
    val loggedOut =
        merge(
            LoginStateMapFlow(LoggedOutFlow(c.loginState)),
            SyncStateMapFlow(
                StoppedSyncFlow(c.syncState.dropWhile { it == SyncState.STOPPED }, this@watchSignedIn),
            ),
        ).first()
    // The client may have been replaced (signed out in this session) while
    // we waited on this flow. Only sign out this exact client.
    if (client != c || signingOut) return
    // Ask for the account's state on a background dispatcher.
    val why = withContext(Dispatchers.Default) { Session.accountState(c.userId.full) }
    // Checked again because the client may have changed during the suspending lookup.
    if (client != c || signingOut) return
    if (!loggedOut && why != "deactivated" && why != "gone") return
    // join() waits for sign-out, so the deactivation is recorded only after it finishes.
    signOut().join()
    if (why == "deactivated") {
        // Remember the deactivated account once sign-out has finished.
        deactivated = true
        deactivatedUser = c.userId
    }
}
