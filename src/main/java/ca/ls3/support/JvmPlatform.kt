package ca.ls3.support

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.sql.DriverManager

fun installJvmPlatform() {
    // Reads Platform.dataDir on every call, so a later change to it is picked up.
    val dir = { File(Platform.dataDir) }

    // Deletes leftover .tmp files from interrupted writes that are at least minAgeMs old.
    // Swept at startup with a 10 minute minimum age (600_000L), and fully (0L) when chat data is wiped.
    val sweepTemp: (Long) -> Unit = { minAgeMs ->
        dir().listFiles()?.forEach { f ->
            if (f.isFile && f.name.endsWith(".tmp") && System.currentTimeMillis() - f.lastModified() >= minAgeMs)
                f.delete()
        }
    }
    // A failed sweep must not stop the hooks below from being installed.
    runCatching { sweepTemp(600_000L) }

    // Gives null when the file is missing, is a directory, or cannot be read.
    Platform.readText = { name -> runCatching { File(dir(), name).takeIf { it.isFile }?.readText() }.getOrNull() }
    Platform.writeText = { name, text ->
        runCatching {
            // The temp file sits in the same directory so the atomic move stays on one filesystem.
            // Its .tmp suffix lets the sweep remove it if a write is cut off.
            val tmp = File.createTempFile("$name.", ".tmp", dir())
            try {
                tmp.writeText(text)
                Files.move(tmp.toPath(), File(dir(), name).toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                // After a successful move the temp file is gone and this delete does nothing.
                // After a failure it removes the partial file.
                tmp.delete()
            }
        }
    }
    Platform.now = { System.currentTimeMillis() }
    Platform.shortTime = { ms -> shortTime(ms) }
    Platform.clockTime = { ms -> clockTime(ms) }
    // The H2 store behind chat.db keeps its data in chat.db.mv.db.
    Platform.hasChatData = { File(dir(), "chat.db.mv.db").exists() }
    Platform.wipeChatData = {
        // An open store is shut down first, or it would live on past its deleted files.
        runCatching {
            DriverManager.getConnection("jdbc:h2:file:${File(dir(), "chat.db").path};IFEXISTS=TRUE").use { it.createStatement().execute("SHUTDOWN") }
        }
        dir().listFiles()?.forEach { f -> if (f.name.startsWith("chat.db")) f.delete() }
        File(dir(), "search.tsv").delete()
        // Remove every temp file regardless of age.
        sweepTemp(0L)
        File(dir(), "media").deleteRecursively()
    }
    Platform.checkUpdate = { UpdateCheck.check() }
    Platform.downloadUpdate = { u, progress -> UpdateCheck.download(u, Platform.updateDir, progress) }
}

// Today: time only. Yesterday: the word. Otherwise: month and day, no year.
private fun shortTime(ms: Long): String {
    val now = System.currentTimeMillis()
    val day = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.getDefault())
    val s = day.format(java.util.Date(ms))
    return when (s) {
        day.format(java.util.Date(now)) -> clockTime(ms)
        // This is 86_400_000 ms, which still fits in an Int.
        day.format(java.util.Date(now - 24 * 3600 * 1000)) -> "Yesterday"
        else -> java.text.SimpleDateFormat("MMM d", java.util.Locale.getDefault()).format(java.util.Date(ms))
    }
}

private fun clockTime(ms: Long): String {
    val cal = java.util.Calendar.getInstance().apply { timeInMillis = ms }
    // HOUR_OF_DAY runs from 0 to 23.
    return clock12(cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE))
}
