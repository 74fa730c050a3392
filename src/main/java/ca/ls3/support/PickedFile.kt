/*
 * Holds a picked file's name, MIME type and raw bytes in memory.
 */
package ca.ls3.support

/**
 * Size defaults to the byte count, but a caller may pass another value.
 */
class PickedFile(
    val name: String,
    val mime: String,
    val bytes: ByteArray,
    val size: Long = bytes.size.toLong(),
)
