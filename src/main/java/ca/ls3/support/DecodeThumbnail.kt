/*
 * Decodes image bytes into a thumbnail bitmap, or null if decoding throws.
 */
package ca.ls3.support

import androidx.compose.ui.graphics.ImageBitmap

internal fun decodeThumbnail(bytes: ByteArray): ImageBitmap? = runCatching { Platform.decodeThumb(bytes, 1280) }.getOrNull()
