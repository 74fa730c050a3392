package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient

/**
 * Any Throwable from restore yields null, so callers only check for null.
 */
internal suspend fun restoreClient(): MatrixClient? = try {
    Session.restore()
} catch (_: Throwable) {
    // Treat restore failure as no retained session.
    null
}
