package ca.ls3.softphone.desktop

import java.io.File
import java.util.concurrent.TimeUnit

// Opens this app when the user logs in, so the phone line gets registered and
// calls ring. Windows uses the per-user Run key, macOS a LaunchAgent, Linux an
// XDG autostart entry.
object AutoStart {

    private const val WINDOWS_VALUE = "LS3 Bridge"
    // Previous brand's Run-key value, removed on every enable/disable so an
    // update over an existing install leaves one startup entry, not two.
    private const val WINDOWS_VALUE_LEGACY = "LS3 Softphone"
    private const val MAC_LABEL = "ca.ls3.softphone.login"

    /**
     * A missing os.name becomes "", which matches neither check and so takes the Linux/XDG branch.
     */
    private val os = (System.getProperty("os.name") ?: "").lowercase()
    private val isWindows = "win" in os
    private val isMac = "mac" in os

    /** Label for the settings toggle, named so it's honest on every host OS. */
    val label: String = when {
        isWindows -> "Start with Windows"
        isMac -> "Open at login"
        else -> "Start when I log in"
    }

    /** Whether this build has a launcher we can register. */
    fun supported(): Boolean = launcher() != null

    /** Enables or disables startup registration for the current user. */
    fun apply(enabled: Boolean): Boolean {
        // With no runnable launcher nothing is written or deleted, and the toggle gets false.
        val launcher = launcher() ?: return false
        // Any throw from the registry, file or process steps becomes a failed result here instead
        // of reaching the settings UI.
        val result = runCatching {
            when {
                isWindows -> if (enabled) enableWindows(launcher) else disableWindows()
                isMac -> if (enabled) enableMac(launcher) else disableMac()
                else -> if (enabled) enableLinux(launcher) else disableLinux()
            }
        }
        result.onFailure { println("[autostart] could not ${if (enabled) "enable" else "disable"}: ${it.message}") }
        return result.isSuccess
    }

    /**
     * The installed app's launcher. jpackage hands it to us as jpackage.app-path.
     * Without that property we fall back to the process's own executable - but
     * NEVER java/javaw: a bare java launcher has no main class to start, so
     * registering it would start nothing. No stable runnable means no autostart,
     * and the toggle reports that instead of faking it.
     */
    private fun launcher(): File? {
        // The jpackage path wins only when it is non-blank and exists on disk; otherwise fall
        // through to the process's own command.
        System.getProperty("jpackage.app-path")
            ?.takeIf { it.isNotBlank() }
            ?.let { File(it) }
            ?.takeIf { it.exists() }
            ?.let { return it }

        // command() can be empty, or the lookup can throw; either way there is no launcher and
        // autostart is unsupported.
        val command = runCatching { ProcessHandle.current().info().command().orElse(null) }
            .getOrNull() ?: return null
        val exe = File(command)
        // Matched case-insensitively, so "JAVA.EXE" is rejected too.
        return when (exe.name.lowercase()) {
            "java", "java.exe", "javaw.exe" -> null
            else -> exe.takeIf { it.exists() }
        }
    }

    // ---------------- Windows: HKCU Run value (no elevation needed) ----------------

    private const val RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"

    /**
     * reg add with /f overwrites an existing value, so enabling again only refreshes the path.
     */
    private fun enableWindows(launcher: File) {
        // Escaped quotes keep a path with spaces as one value in the registry.
        run("reg", "add", RUN_KEY, "/v", WINDOWS_VALUE, "/t", "REG_SZ",
            "/d", "\\\"${launcher.absolutePath}\\\" --startup", "/f")
        // Drop the old product's entry so an updated install isn't launched twice.
        dropLegacyWindowsEntry()
    }

    private fun disableWindows() {
        // reg delete exits non-zero when the value is absent, so this is wrapped and disabling
        // twice still succeeds.
        runCatching { run("reg", "delete", RUN_KEY, "/v", WINDOWS_VALUE, "/f") }
        dropLegacyWindowsEntry()
    }

    /** Best-effort clear of a prior brand's startup entry; absence is success. */
    private fun dropLegacyWindowsEntry() {
        runCatching { run("reg", "delete", RUN_KEY, "/v", WINDOWS_VALUE_LEGACY, "/f") }
    }

    // ---------------- macOS: per-user LaunchAgent ----------------

    private fun macPlist(): File = File(
        System.getProperty("user.home"),
        "Library/LaunchAgents/$MAC_LABEL.plist",
    )

    /**
     * For /A/X.app/Contents/MacOS/X the walk stops at /A/X.app; it can climb to the filesystem
     * root.
     */
    private fun enableMac(launcher: File) {
        // A login item opens the .app bundle. Walk up from the launcher to
        // find it; otherwise fall back to running the launcher itself.
        val bundle = generateSequence(launcher) { it.parentFile }
            .firstOrNull { it.name.endsWith(".app") }
        // Argv is built as data and XML-escaped below, so paths with special
        // characters still give a valid plist.
        val programArguments = if (bundle != null) {
            // open -a starts the bundle, and everything after --args reaches the app, so it still
            // sees --startup.
            listOf("/usr/bin/open", "-a", bundle.absolutePath, "--args", "--startup")
        } else {
            listOf(launcher.absolutePath, "--startup")
        }
        // One <string> element per argument, in order, giving launchd's argv.
        val arguments = programArguments.joinToString("\n") { "                    <string>${xml(it)}</string>" }

        val plist = """
            <?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            <plist version="1.0">
            <dict>
                <key>Label</key>
                <string>$MAC_LABEL</string>
                <key>ProgramArguments</key>
                <array>
$arguments
                </array>
                <key>RunAtLoad</key>
                <true/>
            </dict>
            </plist>
        """.trimIndent()

        val file = macPlist()
        file.parentFile?.mkdirs()
        // Overwrites any earlier plist, so re-enabling replaces stale paths.
        file.writeText(plist)
    }

    private fun disableMac() {
        // delete() returning false, for example when the file is already gone, is ignored, so
        // disable is idempotent.
        runCatching { macPlist().delete() }
    }

    /** Escapes &, < and > for a plist <string>. Ampersand first, or
     *  the entities this emits get escaped again. */
    private fun xml(value: String): String = value
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")

    // ---------------- Linux: XDG autostart entry ----------------

    private fun linuxEntry(): File {
        // A blank XDG_CONFIG_HOME counts as unset and falls back to ~/.config.
        val config = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }
            ?: File(System.getProperty("user.home"), ".config").absolutePath
        return File(config, "autostart/ls3-softphone.desktop")
    }

    /**
     * Writes an XDG autostart entry that runs the launcher with --startup.
     * It stays in place until the user turns the toggle off.
     */
    private fun enableLinux(launcher: File) {
        val entry = linuxEntry()
        entry.parentFile?.mkdirs()
        // trimIndent drops the final newline, so one is appended to end the file with a newline.
        entry.writeText(
            """
            [Desktop Entry]
            Type=Application
            Name=LS3 Softphone
            Comment=Keeps the phone line registered so calls ring
            Exec="${launcher.absolutePath}" --startup
            Terminal=false
            X-GNOME-Autostart-enabled=true
            """.trimIndent() + "\n",
        )
    }

    private fun disableLinux() {
        runCatching { linuxEntry().delete() }
    }

    private fun run(vararg command: String) {
        // Bounded so a stuck command can't hang the caller.
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        // On timeout the process is killed and the error makes apply() report false.
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            error("${command.first()} did not finish")
        }
        if (process.exitValue() != 0) {
            // Output is read only after exit; if reading fails the message just omits it.
            val output = runCatching { process.inputStream.readBytes().decodeToString().trim() }.getOrDefault("")
            error("${command.first()} failed (${process.exitValue()}) $output")
        }
    }
}
