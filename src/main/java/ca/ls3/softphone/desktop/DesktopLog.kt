package ca.ls3.softphone.desktop

import java.io.Console
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Sends the desktop app's stdout/stderr to a capped log file in the
 * OS-standard log location, so output and uncaught crashes are kept even
 * when there is no console. Size-rolled with one backup, no dependency.
 */
object DesktopLog {
    /** The log file in the OS-standard log directory. */
    val file: File by lazy {
        // First touched inside start()'s runCatching, so a failure here disables logging rather
        // than crashing.
        val os = System.getProperty("os.name").lowercase()
        val home = System.getProperty("user.home")
        val dir = when {
            os.contains("mac") -> File("$home/Library/Logs/LS3 Bridge")
            // Without LOCALAPPDATA the folder goes under the home directory.
            os.contains("win") -> File(System.getenv("LOCALAPPDATA") ?: home, "LS3 Bridge")
            else -> File("$home/.local/state/ls3-softphone")
        }.also { it.mkdirs() }
        File(dir, "launch.log")
    }

    /**
     * 2 MiB: the running cap before CappedFile rolls to .1.
     */
    private const val MAX_BYTES = 2_097_152L

    fun start() {
        runCatching {
            // Above 512 KiB (524,288 bytes) at launch, the old log moves to .1. If the rename
            // fails it is truncated instead.
            if (file.length() > 524_288) {
                val backup = File(file.path + ".1")
                backup.delete()
                if (!file.renameTo(backup)) file.writeText("")
            }
            // Autoflush, so lines reach the file before a crash.
            val fileStream = PrintStream(CappedFile(file, MAX_BYTES), true)
            // When the launcher has already captured the console output,
            // write to the log file alone.
            if (System.getenv("LS3_SOFTPHONE_LOG_CAPTURED") == "1") {
                System.setOut(fileStream)
                System.setErr(fileStream)
            } else {
                // macOS and Windows keep the console tee; on Linux tee only
                // when a terminal is actually attached.
                val os = System.getProperty("os.name").lowercase()
                // Any OS that is neither macOS nor Windows is treated as Linux.
                val linux = !(os.contains("mac") || os.contains("win"))
                val keepConsole = !linux || onTerminal()
                System.setOut(if (keepConsole) tee(System.out, fileStream) else fileStream)
                System.setErr(if (keepConsole) tee(System.err, fileStream) else fileStream)
            }
        }.onFailure { return /* logging must never take the app down */ }

        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        println("--- LS3 Bridge starting $stamp ---")
        println("os=${System.getProperty("os.name")} ${System.getProperty("os.arch")}  java=${System.getProperty("java.version")}")
        println("resources=${System.getProperty("compose.application.resources.dir")}")

        // Log uncaught exceptions so a dying thread leaves a trace in the file.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            println("uncaught on ${thread.name}:")
            // Goes to System.err, which by now writes to the log.
            error.printStackTrace()
        }
    }

    /** True when a terminal is attached, as reported by the console.
     *  No console returns false. */
    private fun onTerminal(): Boolean {
        // No console, for example when started from a desktop launcher, means no tee.
        val c: Console = System.console() ?: return false
        // Best-effort: some JREs surface isTerminal(); absence means "assume tty"
        // so an interactive terminal run is never silenced by a missing method.
        return runCatching { c.javaClass.getMethod("isTerminal").invoke(c) as Boolean }
            .getOrDefault(true)
    }

    /** Size-capped file stream that rolls over to one `.1` backup instead of
     *  growing past max, so the log always keeps the most recent output. */
    private class CappedFile(private val file: File, private val max: Long) : OutputStream() {
        private var out = FileOutputStream(file, true)
        /**
         * Starts from the existing length so the cap counts earlier output.
         */
        private var size = file.length()

        @Synchronized override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        @Synchronized override fun write(b: ByteArray, off: Int, len: Int) {
            // I/O errors are swallowed and the bytes dropped, so println never throws from
            // logging.
            runCatching {
                // At size 2,097,000 a 200-byte write exceeds 2,097,152, so it rolls first. A write
                // larger than max still lands whole in the fresh file.
                if (size + len > max) {
                    out.close()
                    File(file.path + ".1").also { it.delete() }
                    file.renameTo(File(file.path + ".1"))
                    // Truncating open: if the rename failed, the current file is cleared instead.
                    out = FileOutputStream(file, false)
                    size = 0
                }
                out.write(b, off, len)
                size += len
            }
        }

        @Synchronized override fun flush() { runCatching { out.flush() } }
    }

    /** A PrintStream that writes to both the console and the log. */
    private fun tee(console: PrintStream, log: PrintStream): PrintStream =
        PrintStream(object : OutputStream() {
            override fun write(b: Int) { console.write(b); log.write(b) }
            override fun write(b: ByteArray, off: Int, len: Int) {
                console.write(b, off, len); log.write(b, off, len)
            }
            override fun flush() { console.flush(); log.flush() }
        }, true)
}
