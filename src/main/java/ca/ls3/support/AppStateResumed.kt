/*
 * Restarts syncing by cancelling and then starting it, waits five seconds, and then clears the
 * resyncing flag.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import kotlinx.coroutines.delay

suspend fun AppState.resumedSync(c: MatrixClient) {
    try {
        c.cancelSync()
        c.startSync()
        delay(5000)
    } finally {
        resyncing = false
    }
}
