package ca.ls3.softphone.desktop

import androidx.compose.runtime.snapshotFlow
import ca.ls3.softphone.core.AdvancedNet
import ca.ls3.softphone.core.AppVersion
import ca.ls3.softphone.core.PhoneLink
import ca.ls3.softphone.core.VpnTunnel
import ca.ls3.softphone.ui.BridgeBrand
import ca.ls3.softphone.ui.PortalProfile
import ca.ls3.softphone.ui.darkColors
import ca.ls3.softphone.ui.lightColors
import ca.ls3.support.App
import ca.ls3.support.AppState
import ca.ls3.support.CalendarApp
import ca.ls3.support.ChatSettings
import ca.ls3.support.ChatSignOut
import ca.ls3.support.DesktopHost
import ca.ls3.support.FilesApp
import ca.ls3.support.HostCompanyRail
import ca.ls3.support.MeetApp
import ca.ls3.support.Platform
import ca.ls3.support.ReminderAlarms
import ca.ls3.support.ThemeChoice
import ca.ls3.support.hostPalette
import ca.ls3.support.resumedSync
import java.io.BufferedInputStream
import java.io.File
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import io.ktor.http.HttpMethod

/**
 * Hosts the support chat (AppState) inside the desktop softphone: wires its Platform hooks,
 * the taskbar badge, toasts, and the chat, calendar, meet and files surfaces.
 */
object SupportChat {
    private var chat: AppState? = null
    private var pendingLink: String? = null
    private var badgeCount: Int? = null
    private var windowShown = true
    private var windowFocused = true
    /** The live window, so Platform.setBadge can badge its taskbar icon too. */
    @Volatile
    var window: java.awt.Window? = null
        set(value) {
            field = value
            // The last count is re-applied so a window assigned after setBadge still gets its
            // per-window badge image.
            badgeCount?.let { Platform.setBadge(it) }
        }

    /** A red dot with the count ("9+" above nine) for the taskbar window icon. */
    private fun badge(n: Int): java.awt.Image {
        val size = 32
        val image = java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
        graphics.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        graphics.color = java.awt.Color(0xE5, 0x48, 0x4D)
        graphics.fillOval(0, 0, size, size)
        val text = if (n > 9) "9+" else "$n"
        graphics.color = java.awt.Color.WHITE
        // Two-character text (only ever "9+") uses the smaller 17pt font so it fits
        // the 32px dot.
        graphics.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, if (text.length > 1) 17 else 21)
        val metrics = graphics.fontMetrics
        // The baseline is placed so the text's line box is centred vertically. For example, with
        // height 20 and ascent 16 this gives (32 - 20) / 2 + 16 = 22.
        graphics.drawString(text, (size - metrics.stringWidth(text)) / 2, (size - metrics.height) / 2 + metrics.ascent)
        graphics.dispose()
        return image
    }

    /** Plays the bundled /chime.wav on a daemon thread, holding the clip open 900ms so it can
     *  finish; failures are ignored. */
    private fun chime() {
        Thread {
            runCatching {
                // AudioSystem.getAudioInputStream needs a stream that supports mark and reset,
                // which the BufferedInputStream wrapper provides. A missing resource throws here
                // and runCatching swallows it.
                val stream = AudioSystem.getAudioInputStream(SupportChat::class.java.getResourceAsStream("/chime.wav")!!.let(::BufferedInputStream))
                stream.use {
                    val clip = AudioSystem.getClip()
                    try {
                        clip.open(it)
                        clip.start()
                        // Clip.start returns at once and close stops playback, so this sleep is
                        // what lets the chime be heard. Sounds longer than 900ms are cut off.
                        Thread.sleep(900)
                    } finally {
                        clip.close()
                    }
                }
            }
        }.apply { isDaemon = true }.start()
    }

    /** Opens a link in the chat; queued until start() has created it. */
    fun openLink(link: String) {
        // Only the latest link is kept before start. An earlier queued link is overwritten.
        chat?.openLink(link) ?: run { pendingLink = link }
    }

    /** Reports whether the chat window is shown; showing it re-applies the last badge count. */
    fun windowShown(on: Boolean) {
        // Shown again after being hidden: catch up on what the sync missed meanwhile.
        if (on && !windowShown) chat?.let { a -> a.client?.let { c -> a.resyncing = true; a.scope.launch { a.resumedSync(c) } } }
        windowShown = on
        update()
        if (on) badgeCount?.let { Platform.setBadge(it) }
    }

    /** Reports whether the chat window has focus. */
    fun windowFocused(on: Boolean) {
        windowFocused = on
        update()
    }

    /** The chat counts as showing only while its tab is composed (tabShown), the window is
     *  shown (windowShown), and the window has focus (windowFocused). */
    private fun update() {
        // Before start this does nothing, and start later begins with showing(false).
        chat?.showing(tabShown && windowShown && windowFocused)
    }

    /** Forwards a clicked notification's key to AppState.openNotified. */
    fun openNotified(key: Int) {
        chat?.openNotified(key)
    }

    /** Whether the support chat tab is currently composed. */
    private var tabShown = false

    fun start() {
        val p = Platform
        p.appVersion = AppVersion.value
        p.appName = "Bridge"
        val os = System.getProperty("os.name").orEmpty().lowercase()
        p.appOs = when {
            os.contains("mac") -> "Mac"
            // Any OS name without "mac" or "win" is reported as Linux.
            os.contains("win") -> "Windows"
            else -> "Linux"
        }
        val dir = File(System.getProperty("user.home"), ".ls3softphone/support-chat")
        dir.mkdirs()
        p.dataDir = dir.absolutePath
        // Hooks assigned after this call overwrite anything it set on the same Platform fields.
        ca.ls3.support.installJvmPlatform()
        p.checkUpdate = null
        p.embedded = true
        p.callNumber = { number -> PhoneLink.number("tel:$number")?.let { linkedNumber.value = it } }
        p.downloadUpdate = null
        // getLocalHost can throw when the host name does not resolve, and "desktop" is used then.
        val hostName = runCatching { java.net.InetAddress.getLocalHost().hostName }.getOrNull() ?: "desktop"
        p.deviceName = "Communications Bridge · $hostName"
        DesktopHost.install("Communications Bridge")
        p.vpnSetupCode = { VpnTunnel.setupCode(it) }
        p.vpnSignIn = { VpnTunnel.signInExtra() }
        p.vpnSignedIn = { VpnTunnel.signedIn(it) }
        p.vpnForget = { VpnTunnel.forget() }
        p.vpnEnroll = { st ->
            // Both the advanced-net drivers and the tunnel enroll through the portal's VPN endpoint.
            AdvancedNet.enrollPost = { body -> runBlocking { st.portal(HttpMethod.Post, "/api/app/vpn/enroll", body) } }
            AdvancedNet.start()
            VpnTunnel.enroll(st.scope) { body -> st.portal(HttpMethod.Post, "/api/app/vpn/enroll", body) }
        }
        // Badges the taskbar/dock with the count where the OS supports it, failures ignored;
        // the count is kept so a window set later still gets it.
        p.setBadge = { count ->
            badgeCount = count
            runCatching {
                if (java.awt.Taskbar.isTaskbarSupported()) {
                    val taskbar = java.awt.Taskbar.getTaskbar()
                    if (taskbar.isSupported(java.awt.Taskbar.Feature.ICON_BADGE_NUMBER)) {
                        // The number badge shows the full count, while the window image caps at
                        // "9+". A count of 0 clears both with "" and null.
                        taskbar.setIconBadge(if (count > 0) "$count" else "")
                    }
                    window?.let { w ->
                        if (taskbar.isSupported(java.awt.Taskbar.Feature.ICON_BADGE_IMAGE_WINDOW)) {
                            taskbar.setWindowIconBadge(w, if (count > 0) badge(count) else null)
                        }
                    }
                }
            }
        }
        // Messages, announcements and reminders pop up as toasts, optionally with the chime.
        p.hasPopups = true
        p.notify = { title, body, sound ->
            val seen = chat?.lastNotified ?: 0
            MessageToast.show(title, body, key = seen, popupSecs = chat?.popupSecs ?: 8)
            if (sound) chime()
        }
        p.notifyAnnouncement = { title, body, sound ->
            val seen = chat?.lastNotified ?: 0
            // Announcements stay 20s, or 0 when popupSecs is 0.
            MessageToast.show(
                title, body, key = seen,
                popupSecs = if (chat?.popupSecs == 0) 0 else 20, announcement = true,
            )
            if (sound) chime()
        }
        p.notifyReminder = { title, body, sound, _ ->
            MessageToast.show(title, body, calendar = true, popupSecs = chat?.popupSecs ?: 8)
            if (sound) chime()
        }
        // SupervisorJob keeps one failed child from cancelling the other collectors.
        // Dispatchers.Main requires a main dispatcher on the classpath.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        // The state is started before it is stored, so openLink, update and openNotified calls
        // made during start still see null. Links queued in that window are replayed below.
        val chat = AppState(scope).also(AppState::start).also { SupportChat.chat = it }
        chat.calendar.startReminders(scope)
        scope.launch { // reminders follow the granted calendar feature - a revoke stops the checker too
            // With no profile yet, reminders stay on. They only turn off once a profile lacks
            // "calendar".
            snapshotFlow { chat.appProfile?.features?.contains("calendar") ?: true }
                .collect { chat.calendar.remindersOn = it }
        }
        // The pending link is cleared before opening, so it is replayed at most once.
        pendingLink?.let { pendingLink = null; chat.openLink(it) }
        // The badge follows unread rooms plus waiting desk items while signed in.
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            // Signed out yields 0, which clears the badge. For example, 3 unread rooms plus 2
            // waiting desk items give 5.
            snapshotFlow {
                if (chat.phase == ca.ls3.support.Phase.SignedIn) {
                    chat.inbox().count { chat.unread(it.second) } + chat.desk.waitingCount()
                } else 0
            }.collect { p.setBadge(it) }
        }
        // Starts out not showing until a tab composes.
        chat.showing(false)
        // The chat's palette is built from the softphone's own light/dark colors.
        p.palette = { dark ->
            val m = if (dark) darkColors else lightColors
            hostPalette(dark, m.background, m.surface, m.inputBackground, m.border, m.text, m.muted, m.accent, m.onAccent, m.chipBackground, m.myBubble, m.danger, m.notice, m.onNotice, m.fill, m.onFill)
        }
        ca.ls3.softphone.ui.Platform.chatBack = { chat.stepBack() }
        ca.ls3.softphone.ui.Platform.supportChat = { dark ->
            chat.theme = if (dark) ThemeChoice.Dark else ThemeChoice.Light
            androidx.compose.runtime.DisposableEffect(Unit) {
                tabShown = true
                update()
                onDispose {
                    tabShown = false
                    update()
                }
            }
            App(chat)
        }
        // Companies show on the rail only when there is more than one.
        ca.ls3.softphone.ui.Platform.chatRailCompanies = { chat.phase == ca.ls3.support.Phase.SignedIn && chat.companies.size > 1 }
        ca.ls3.softphone.ui.Platform.chatRailHosted = { hosted -> Platform.hostRail = hosted }
        ca.ls3.softphone.ui.Platform.chatRail = { dark, modifier ->
            chat.theme = if (dark) ThemeChoice.Dark else ThemeChoice.Light
            HostCompanyRail(chat, modifier)
        }
        ca.ls3.softphone.ui.Platform.calendarBack = { chat.calendar.stepBack(true) }
        ca.ls3.softphone.ui.Platform.alarms = { dark, wide, modifier, openCalendar ->
            chat.theme = if (dark) ThemeChoice.Dark else ThemeChoice.Light
            ReminderAlarms(chat, wide, openCalendar, modifier)
        }
        ca.ls3.softphone.ui.Platform.alarmCount = { chat.calendar.alarms.size }
        // The app counts as shown while the chat window is.
        p.appShown = { windowShown }
        ca.ls3.softphone.ui.Platform.calendar = { dark ->
            chat.theme = if (dark) ThemeChoice.Dark else ThemeChoice.Light
            CalendarApp(chat)
        }
        ca.ls3.softphone.ui.Platform.meet = { dark ->
            chat.theme = if (dark) ThemeChoice.Dark else ThemeChoice.Light
            MeetApp(chat)
        }
        // The Calls tab shows only when the profile grants calls.
        ca.ls3.softphone.ui.Platform.meetShown = { !(chat.appProfile?.calls ?: emptySet()).isNullOrEmpty() }
        ca.ls3.softphone.ui.Platform.meetCount = { chat.meet.waitingCount }
        ca.ls3.softphone.ui.Platform.filesBack = { chat.files.stepBack() }
        ca.ls3.softphone.ui.Platform.files = { dark ->
            chat.theme = if (dark) ThemeChoice.Dark else ThemeChoice.Light
            FilesApp(chat)
        }
        ca.ls3.softphone.ui.Platform.chatSettings = { dark, part, wide, onClose ->
            chat.theme = if (dark) ThemeChoice.Dark else ThemeChoice.Light
            ChatSettings(chat, part, wide, onClose)
        }
        ca.ls3.softphone.ui.Platform.secureState = { VpnTunnel.state }
        ca.ls3.softphone.ui.Platform.chatSignOut = { dark ->
            chat.theme = if (dark) ThemeChoice.Dark else ThemeChoice.Light
            ChatSignOut(chat)
        }
        ca.ls3.softphone.ui.Platform.supportMention = {
            chat.phase == ca.ls3.support.Phase.SignedIn && chat.inbox().any { (_, room) -> chat.mentionUnread(room.roomId) }
        }
        // This is the same count that drives the taskbar badge.
        ca.ls3.softphone.ui.Platform.supportUnread = { if (chat.phase == ca.ls3.support.Phase.SignedIn) chat.inbox().count { chat.unread(it.second) } + chat.desk.waitingCount() else 0 }
        Platform.brand = { BridgeBrand(chat.theme == ThemeChoice.Dark) }
        ca.ls3.softphone.ui.Platform.supportSignedIn = { chat.phase == ca.ls3.support.Phase.SignedIn }
        ca.ls3.softphone.ui.Platform.supportSignedOut = { chat.phase == ca.ls3.support.Phase.SignedOut }
        // A decoder result that is not an ImageBitmap throws ClassCastException.
        ca.ls3.softphone.ui.Platform.decodeImage = { bytes -> Platform.decodeImage(bytes) as androidx.compose.ui.graphics.ImageBitmap }

        // Advanced Internet settings, read and applied through AdvancedNet.
        ca.ls3.softphone.ui.Platform.advancedNet = ca.ls3.softphone.ui.AdvancedNetHooks(
            {
                val s = AdvancedNet.settings
                ca.ls3.softphone.ui.AdvancedNetSettings(s.proxy, s.port, s.whole, s.list)
            },
            { s ->
                AdvancedNet.update(AdvancedNet.Settings(s.proxy, s.port, s.whole, s.list))
            },
            { AdvancedNet.status },
            true,
            AdvancedNet.wholeDevice != null,
        )

        // Tells AdvancedNet which traffic the profile grants and hands the profile's features,
        // SIP accounts and network grants to the softphone UI.
        ca.ls3.softphone.ui.Platform.appProfile = {
            val profile = chat.appProfile
            val internet = profile?.features?.contains("internet") == true
            AdvancedNet.profile(internet, profile?.vpnDirect.orEmpty(), chat.phase != ca.ls3.support.Phase.SignedOut)
            chat.appProfile?.let {
                // A null network list stays null rather than becoming empty.
                PortalProfile(it.features, it.sip.map { s -> ca.ls3.softphone.core.StoredAccount(s.label, s.server, s.port, s.extension, s.password) }, it.fresh, it.managed, it.network?.map { g -> ca.ls3.softphone.core.NetGrant(g.host, g.company, g.ticket) })
            }
        }
    }
}
