package ca.ls3.support

/**
 * Saves the attachment bytes via [save] and returns its result, or a readable failure message.
 */
internal fun openAttachmentSave(
    save: (name: String, mime: String?, data: ByteArray) -> String,
    attachment: Attachment,
    bytes: ByteArray,
): String =
    runCatching { save(attachment.name, attachment.mime, bytes) }
        .getOrElse { "Could not save ${attachment.name}: ${it.message}" }
