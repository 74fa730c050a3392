package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import kotlinx.coroutines.CancellationException

/**
 * Any other Throwable from restore yields null, so callers only check for null; a
 * cancellation goes on up.
 */
internal suspend fun restoreClient(): MatrixClient? = try {
    Session.restore()
} catch (e: CancellationException) {
    throw e
} catch (_: Throwable) {
    // Treat restore failure as no retained session.
    null
}
