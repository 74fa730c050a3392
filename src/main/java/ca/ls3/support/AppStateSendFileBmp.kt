package ca.ls3.support

/**
 * A null result makes sendFile skip the image branch.
 */
suspend fun sendFileBmp(f: PickedFile): Pair<Int, Int>? = Platform.imageSize(f.bytes)
