/*
 * Loads an attachment's bytes by delegating to the app state's media lookup.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient

suspend fun loadPictureBytes(
    state: AppState,
    client: MatrixClient,
    attachment: Attachment,
): ByteArray? =
    state.mediaBytes(client, attachment)
