package ca.ls3.support

import de.connect2x.trixnity.core.model.events.m.room.EncryptedFile

/** An attachment: an image or a generic file. */
data class Attachment(
    val image: Boolean,
    val name: String,
    val mime: String,
    val size: Long?,
    val width: Int?,
    val height: Int?,
    val url: String?,
    val file: EncryptedFile?,
)
