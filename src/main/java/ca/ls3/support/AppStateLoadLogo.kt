/*
 * Fetches logo image bytes for an mxc address through Session.image.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient

internal suspend fun loadLogoBytes(c: MatrixClient, mxc: String): ByteArray? =
    Session.image(c, mxc, 160)
