/*
 * Saves a preview's bytes through the given saver, loading them when not cached.
 */
package ca.ls3.support

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppState.download(pv: FilePreview, save: (String, String, ByteArray) -> String) {
    val bytes = pv.bytes ?: pv.load()
    if (bytes == null) {
        fileNotice = "Could not download ${pv.name}."
        return
    }
    // Whatever string the saver returns becomes the notice.
    fileNotice = withContext(Dispatchers.Default) { save(pv.name, pv.mime, bytes) }
}
