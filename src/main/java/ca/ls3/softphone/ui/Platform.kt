package ca.ls3.softphone.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Platform-specific hooks. The defaults are inert placeholders until a
 * platform assigns real implementations.
 */
object Platform {
    /** Current time in epoch milliseconds. */
    var nowMillis: () -> Long = { 0L }

    /** Local clock time for an epoch-millis instant. */
    var formatClockTime: (Long) -> String = { "" }

    /** Local day-of-week name for an epoch-millis instant. */
    var formatWeekday: (Long) -> String = { "" }

    /** Local short date for an epoch-millis instant. */
    var formatShortDate: (Long) -> String = { "" }

    /** Start of the local day (epoch millis) for the given instant. */
    var startOfDay: (Long) -> Long = { it }

    /** Dispatcher for blocking platform I/O. */
    var io: CoroutineDispatcher = Dispatchers.Default

    /** Opening tab. */
    var startTab: String = ""

    /** Support chat section; null when unavailable. */
    var supportChat: (@Composable (Boolean) -> Unit)? = null

    /** Calendar section; null when unavailable. */
    var calendar: (@Composable (Boolean) -> Unit)? = null

    /** Meet section; null when unavailable. */
    var meet: (@Composable (Boolean) -> Unit)? = null

    /** Whether the Meet section is shown. */
    var meetShown: () -> Boolean = { false }

    /** Meet tab badge count. */
    var meetCount: () -> Int = { 0 }

    /** Files section; null when unavailable. */
    var files: (@Composable (Boolean) -> Unit)? = null

    /** The files section handles a device Back itself. */
    var filesBack: () -> Boolean = { false }

    /** The calendar section handles a device Back itself. */
    var calendarBack: () -> Boolean = { false }

    /**
     * Alarm section; null when unavailable. The callback leaves the
     * section.
     */
    var alarms: (@Composable (Boolean, Boolean, Modifier, () -> Unit) -> Unit)? = null

    /** Alarm badge count. */
    var alarmCount: () -> Int = { 0 }

    /**
     * A plain flag rather than a callback; false until a platform assigns it.
     */
    var ownCallCard: Boolean = false

    /** Platform back handler; null where there is none. */
    var backHandler: (@Composable (Boolean, () -> Unit) -> Unit)? = null

    /**
     * Chat rail; null when unavailable. The Modifier lets the host size
     * it within its layout.
     */
    var chatRail: (@Composable (Boolean, Modifier) -> Unit)? = null

    /**
     * Queried on each call; answers false until a platform assigns it.
     */
    var chatRailCompanies: () -> Boolean = { false }

    /**
     * The default ignores its argument, so calling it before a platform assigns one does nothing.
     */
    var chatRailHosted: (Boolean) -> Unit = { }

    /** The support chat has an unread mention. */
    var supportMention: () -> Boolean = { false }

    /** Count of unread support messages. */
    var supportUnread: () -> Int = { 0 }

    /** The open chat handles a device Back itself. */
    var chatBack: () -> Boolean = { false }

    /** Chat settings dialog; null when unavailable. */
    var chatSettings: (@Composable (Boolean, String, Boolean, () -> Unit) -> Unit)? = null

    /** Chat sign-out dialog; null when unavailable. */
    var chatSignOut: (@Composable (Boolean) -> Unit)? = null

    /**
     * Null until a platform assigns hooks, so every use must handle null.
     */
    var advancedNet: AdvancedNetHooks? = null

    /**
     * Returns null by default, so callers cannot tell an absent value from an unassigned hook.
     */
    var secureState: () -> String? = { null }

    /**
     * Separate from supportSignedOut: both default to false, so neither is the negation of the
     * other.
     */
    var supportSignedIn: () -> Boolean = { false }

    /**
     * Both sign-in checks can be false together, as they are by default.
     */
    var supportSignedOut: () -> Boolean = { false }

    /** The signed-in portal profile; null when there is none. */
    var appProfile: () -> PortalProfile? = { null }

    /** Decodes image bytes into an ImageBitmap; null when unavailable. */
    var decodeImage: (ByteArray) -> ImageBitmap? = { null }
}
