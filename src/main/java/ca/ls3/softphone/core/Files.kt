package ca.ls3.softphone.core

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

/** Where settings, lines, the call log and contacts live unless a caller names another folder. */
val defaultConfigDir: File get() = File(System.getProperty("user.home"), ".ls3softphone")

/** Stores share one lock so writes from the engine thread and coroutines never interleave. */
internal val storeLock = Any()

/** Replaces [file] whole: a temp file beside it, owner-only, moved into place. */
internal fun writeAtomic(file: File, text: String) {
    file.parentFile.mkdirs()
    val tmp = File.createTempFile("${file.name}.", ".tmp", file.parentFile)
    try {
        runCatching { Files.setPosixFilePermissions(tmp.toPath(), PosixFilePermissions.fromString("rw-------")) }
        tmp.writeText(text)
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } finally {
        tmp.delete()
    }
}
