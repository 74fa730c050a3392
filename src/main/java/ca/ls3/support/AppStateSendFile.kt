/*
 * Adds an image, video or plain file body to a message builder. The isImage and isVideo flags,
 * plus whether image dimensions are known, pick the kind. The picked file's bytes are wrapped as a
 * one-item flow, and its byte count is passed as the size.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.room.message.MessageBuilder
import de.connect2x.trixnity.client.room.message.file
import de.connect2x.trixnity.client.room.message.image
import de.connect2x.trixnity.client.room.message.video
import io.ktor.http.ContentType
import kotlinx.coroutines.flow.flowOf

suspend fun MessageBuilder.sendFile(
    isImage: Boolean,
    bmp: Pair<Int, Int>?,
    shown: String,
    f: PickedFile,
    type: ContentType,
    isVideo: Boolean,
) {
    val bytes = flowOf(f.bytes)
    val size = f.bytes.size.toLong()
    // The order of branches decides the kind: isImage true with bmp null and isVideo false falls
    // through to file.
    when {
        isImage && bmp != null -> image(
            shown, bytes, null, null, f.name, type, size, bmp.second, bmp.first,
        )

        isVideo -> video(
            shown, bytes, null, null, f.name, type, size,
        )

        else -> file(
            f.name, bytes, null, null, f.name, type, size,
        )
    }
}
