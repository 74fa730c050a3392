/*
 * Asks Platform.imageSize for the picked file's dimensions, which may be null.
 */
package ca.ls3.support

suspend fun imageSizeOf(f: PickedFile): Pair<Int, Int>? = Platform.imageSize(f.bytes)
