package ca.ls3.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import org.jetbrains.exposed.sql.Database

/**
 * Per-platform hooks the shared code calls. Each target sets what it
 * supports; everything else keeps its no-op or null default, so shared
 * code never branches on platform.
 */
object Platform {
    /**
     * Keeps "dev" on any target that never sets it, so a shown version of "dev" means the target
     * did not supply one.
     */
    var appVersion: String = "dev"
    /** Product name for the native title bar and launcher label. */
    var appName: String = "LS3 Support"
    /**
     * Starts empty, and no default here fills it in. Each target that wants an OS name shown must
     * set it itself.
     */
    var appOs: String = ""
    /**
     * Starts empty, and nothing here supplies a fallback. Code that builds paths from it depends
     * on the target setting it before use.
     */
    var dataDir: String = ""
    /** Friendly name this session is shown under on other devices. */
    var deviceName: String = "LS3 Support"
    /** Persistent DB builder for a user. Must be set before use. */
    var roomDatabase: (String) -> Database =
        { error("roomDatabase not set") }
    /** Decode raw image bytes to a draw-ready ImageBitmap (full
     *  resolution) for the image viewer. */
    var decodeImage: (ByteArray) -> ImageBitmap? = { null }
    /** Lower-resolution decode for the chat-bubble thumbnail, scaled
     *  toward the given target size. Default = full decode for targets
     *  that haven't wired a sampled path. */
    var decodeThumb: (ByteArray, Int) -> ImageBitmap? = { b, _ -> decodeImage(b) }
    /** Intrinsic (width, height) in pixels of encoded image bytes. Null
     *  when the size is unknown. */
    var imageSize: (ByteArray) -> Pair<Int, Int>? = { null }
    /** Largest file the device will accept for upload (bytes). */
    var maxUpload: Long = 104_857_600 // 100 MB default
    /** Open a URL in the system browser. */
    var openUrl: (String) -> Unit = {}
    /** Place a phone call to a number; null where the target has no
     *  telephony. */
    var callNumber: ((String) -> Unit)? = null
    /** Post a system notification. */
    var notify: (title: String, body: String, sound: Boolean) -> Unit = { _, _, _ -> }
    /** Post an announcement notification; null where not supported. */
    var notifyAnnouncement: ((title: String, body: String, sound: Boolean) -> Unit)? = null
    /** Post/replace a reminder notification. Defaults to a plain
     *  [notify]; the last argument is ignored there. */
    var notifyReminder: (title: String, body: String, sound: Boolean, key: String) -> Unit =
        { t, b, s, _ -> notify(t, b, s) }
    /** Remove a reminder notification. */
    var clearReminder: (key: String) -> Unit = {}
    /** Whether the app window is actually on screen. */
    var appShown: () -> Boolean = { true }
    /** Play an alarm sound from raw PCM at the given sample rate. Returns
     *  whether it was played; null where not supported. */
    var alarmSound: ((pcm: ShortArray, sampleRate: Int) -> Boolean)? = null
    /** Set (or clear, on 0) the home-screen badge count. */
    var setBadge: (count: Int) -> Unit = {}
    /** Hand a downloaded update to the OS installer; null where not
     *  supported. */
    var installUpdate: ((String) -> Unit)? = null
    /** Directory that in-app updates download to. */
    var updateDir: String = ""
    /** Scan a QR code and deliver its payload. Null when the target has
     *  no camera support. */
    var scanQr: (((String) -> Unit) -> Unit)? = null
    /** Read a printed code with the camera and deliver its text. Null
     *  when the target has no support for it. */
    var scanLabel: (((String) -> Unit) -> Unit)? = null
    /** Platform palette for light/dark; null → shared default. */
    var palette: ((isDark: Boolean) -> Palette)? = null
    /** Null → each target's default font. */
    var fontFamily: androidx.compose.ui.text.font.FontFamily? = null

    /** A themed scrollbar for the chat timeline, or null to use the
     *  platform default. */
    var chatScrollbar: (@Composable (state: androidx.compose.foundation.lazy.LazyListState, modifier: androidx.compose.ui.Modifier) -> Unit)? = null

    /** Whether the message composer takes focus automatically. */
    var autoFocusComposer: Boolean = true

    /** True for platforms that show popups in separate windows. */
    var hasPopups: Boolean = false

    /** Attachment picker: opens the platform file chooser and delivers
     *  the picked file. Null when the platform has no picker wired. */
    var pickFile: (((PickedFile?) -> Unit) -> Unit)? = null

    /** VPN setup hooks; null where the VPN is not supported. */
    var vpnSetupCode: (suspend (code: String) -> String)? = null
    /**
     * Unlike its VPN neighbours, this hook is not suspend. It returns its JsonObject directly and
     * runs on the caller's thread until it finishes. Like the other VPN hooks, it is null where
     * the VPN is not supported, so callers must check it first.
     */
    var vpnSignIn: (() -> kotlinx.serialization.json.JsonObject)? = null
    /**
     * This is a suspend hook, so it can only be called from a coroutine. It receives a JsonObject
     * document and returns nothing. Failure can only surface as an exception.
     */
    var vpnSignedIn: (suspend (doc: kotlinx.serialization.json.JsonObject) -> Unit)? = null
    /** VPN enrollment hook for an account; null where not supported. */
    var vpnEnroll: ((AppState) -> Unit)? = null
    /** Remove this account's VPN setup from the device; null where not
     *  supported. */
    var vpnForget: (suspend () -> Unit)? = null
    /** Ktor HTTP client engine; null → the default engine. */
    var httpEngine: (() -> io.ktor.client.engine.HttpClientEngine)? = null
    /** Modifier that accepts OS file drops. [onDragging] flips while a
     *  drag is over the target; on drop the callback receives the
     *  dropped files. Null where not supported. */
    var fileDrop: (@Composable (onDragging: (Boolean) -> Unit, onDrop: (List<PickedFile>) -> Unit) -> androidx.compose.ui.Modifier)? = null
    /** Paste a file from the OS clipboard. Returns whether the clipboard
     *  held one; null where not supported. */
    var pasteFile: ((onPick: (PickedFile?) -> Unit) -> Boolean)? = null
    /** Take a photo with the camera and deliver it as a PickedFile; null
     *  where not supported. */
    var takePhoto: (((PickedFile?) -> Unit) -> Unit)? = null
    /** Save an attachment locally and return where it was written. */
    var saveFile: ((name: String, mime: String?, bytes: ByteArray) -> String?)? = null

    /** Small local text store keyed by name. */
    var readText: (name: String) -> String? = { null }
    /**
     * The default drops every write, and the default readText always returns null, so on a target
     * that sets neither hook, anything written here reads back as null. A target that wires only
     * one of the pair gets the same mismatch, so set both together.
     */
    var writeText: (name: String, body: String) -> Unit = { _, _ -> }
    /** Wall-clock millis. */
    var now: () -> Long = { 0L }
    /** Short-time formatter for a millis timestamp. */
    var shortTime: (millis: Long) -> String = { _ -> "" }
    /** Clock-time formatter for a millis timestamp. */
    var clockTime: (millis: Long) -> String = { _ -> "" }
    /** True if this device holds any local chat data. */
    var hasChatData: () -> Boolean = { false }
    /** Delete all local chat data. */
    var wipeChatData: () -> Unit =
        {}

    /** In-app update check. Returns the available update, else null. */
    var checkUpdate: (() -> AvailableUpdate?)? = null

    /** Download an [AvailableUpdate] and return the local path, or null
     *  on failure. [onProgress] receives the download progress. */
    var downloadUpdate: ((AvailableUpdate, onProgress: (Float) -> Unit) -> String?)? = null

    /** Running inside a hosting app. */
    var embedded: Boolean = false

    /** Observable Compose state, so readers recompose when it changes. */
    var hostRail: Boolean by mutableStateOf(false)

    /** Optional brand content; null → nothing is shown. */
    var brand: (@Composable () -> Unit)? = null

    /** Terminate the whole process; null where not supported. */
    var exitApp: (() -> Unit)? = null
}
