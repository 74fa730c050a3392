package ca.ls3.softphone.desktop

import java.io.File

/**
 * Hands a downloaded installer to the operating system.
 */
object UpdateInstall {
    /**
     * These are read once, when the object is first used.
     */
    private val isMac = System.getProperty("os.name").lowercase().contains("mac")
    private val isWindows = System.getProperty("os.name").lowercase().contains("win")

    /**
     * Starts the installer. Returns true when we are about to hand off and
     * the caller should close; false when there is nothing further to do
     * here (the folder holding the file has been revealed instead).
     */
    fun run(file: File): Boolean =
        when {
            // The installer itself is the process started; nothing waits for it, and true tells
            // the caller to close.
            isWindows -> { ProcessBuilder(file.absolutePath).start(); true }
            isMac -> installOnMac(file)
            else -> {
                // Reveal the folder holding the file and let the user take it
                // from there.
                ProcessBuilder("xdg-open", file.parentFile.absolutePath).start()
                false
            }
        }

    /**
     * A running bundle cannot be replaced from inside itself. So a small
     * helper script, which outlives the JVM, waits for the app to quit,
     * replaces the bundle from the DMG and starts the app again.
     */
    private fun installOnMac(dmg: File): Boolean {
        // Clear the quarantine flag so the installed app will open.
        runCatching { ProcessBuilder("xattr", "-dr", "com.apple.quarantine", dmg.absolutePath).start().waitFor() }

        val running = runningAppBundle()
        // The old bundle is moved aside within its parent folder, so that folder has to be
        // writable.
        if (running == null || !running.parentFile.canWrite()) {
            // Either not an installed .app at all, or an install somewhere we
            // cannot write. Either way the DMG is opened for the user.
            runCatching { ProcessBuilder("open", dmg.absolutePath).start().waitFor() }
            // This is a short pause before the caller is told to close.
            runCatching { Thread.sleep(1500) }
            return true
        }

        // This overwrites any script left by an earlier update.
        val script = File(dmg.parentFile, "install-update.sh")
        script.writeText(
            """
            #!/bin/sh
            # Replaces the app once it has quit, then starts it again.
            # Written by the app itself; safe to delete.
            set -e

            DMG=${shellQuote(dmg.absolutePath)}
            TARGET=${shellQuote(running.absolutePath)}
            PID=${'$'}1

            # Wait for the app to go. macOS will not let a running application
            # be replaced, and a half-copied bundle is worse than no update.
            i=0
            while kill -0 "${'$'}PID" 2>/dev/null && [ ${'$'}i -lt 100 ]; do
              sleep 0.2
              i=$((i + 1))
            done

            MOUNT=${'$'}(hdiutil attach -nobrowse -noautoopen "${'$'}DMG" |
                    grep -o '/Volumes/.*' | head -1)
            [ -n "${'$'}MOUNT" ] || { open "${'$'}DMG"; exit 1; }

            APP=${'$'}(find "${'$'}MOUNT" -maxdepth 1 -name '*.app' | head -1)
            if [ -n "${'$'}APP" ]; then
              # The old bundle is moved aside, never deleted: if the copy
              # fails, putting it back is the difference between an update
              # that did not happen and a machine with no phone on it.
              OLD="${'$'}(dirname "${'$'}DMG")/previous-${'$'}(date +%s).app"
              mv "${'$'}TARGET" "${'$'}OLD" 2>/dev/null || true
              # ditto rather than cp: it keeps the bundle's symlinks and its
              # signature intact, which cp -r does not.
              if ! ditto "${'$'}APP" "${'$'}TARGET"; then
                mv "${'$'}OLD" "${'$'}TARGET" 2>/dev/null || true
              fi
            fi

            hdiutil detach "${'$'}MOUNT" -quiet || true
            open "${'$'}TARGET"
            """.trimIndent(),
        )
        script.setExecutable(true)

        return runCatching {
            // The script is given this JVM's pid to wait on; the wait is capped at 100 checks of
            // 0.2 s, about 20 s.
            ProcessBuilder("/bin/sh", script.absolutePath, ProcessHandle.current().pid().toString())
                .directory(dmg.parentFile)
                .redirectOutput(File(dmg.parentFile, "install-update.log"))
                .redirectErrorStream(true)
                .start()
            true
        }.getOrElse {
            // If the helper cannot be started, the DMG is opened instead.
            runCatching { ProcessBuilder("open", dmg.absolutePath).start() }
            // The caller is told to close in both outcomes.
            true
        }
    }

    /** Wraps [value] in single quotes for the shell, escaping any it contains. */
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /**
     * The `.app` bundle this JVM was launched from.
     *
     * Found by walking up from `java.home`, at most eight levels, until the
     * name ends in `.app`.
     */
    private fun runningAppBundle(): File? {
        // If java.home is unset, File(null) throws, and the result is null.
        var dir = runCatching { File(System.getProperty("java.home")) }.getOrNull() ?: return null
        // For example, from X.app/Contents/runtime/Contents/Home the fifth check reaches X.app.
        repeat(8) {
            if (dir.name.endsWith(".app")) return dir
            dir = dir.parentFile ?: return null
        }
        // If no .app is found within eight levels, this returns null and the DMG is simply opened.
        return null
    }

    /** Where installers are staged. */
    fun downloadDir(): File = File(System.getProperty("java.io.tmpdir"), "ls3-softphone-update")
}
