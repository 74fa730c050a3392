/*
 * Fetches an attachment's raw bytes by delegating directly to mediaBytes.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient

internal suspend fun AppState.attachmentBytes(
  client: MatrixClient,
  attachment: Attachment,
): ByteArray {
  return mediaBytes(client, attachment)
}
