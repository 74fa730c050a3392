package ca.ls3.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A file preview. [bytes] holds the loaded content and stays null until it is set;
 *  [failed] flags a preview that couldn't be loaded. */
class FilePreview(
    val name: String,
    val mime: String,
    val size: Long?,
    val from: String,
    val load: suspend () -> ByteArray?,
) {
    /**
     * Compose state, so anything reading bytes or failed redraws when the load finishes or fails.
     */
    var bytes by mutableStateOf<ByteArray?>(null)
    var failed by mutableStateOf(false)
}
