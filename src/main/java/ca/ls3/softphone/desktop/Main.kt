package ca.ls3.softphone.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import ca.ls3.softphone.core.AdvancedNet
import ca.ls3.softphone.core.AppVersion
import ca.ls3.softphone.core.BackgroundFailure
import ca.ls3.softphone.core.ConfigStore
import ca.ls3.softphone.core.JvmChatSessionStore
import ca.ls3.softphone.core.JvmChatTransport
import ca.ls3.softphone.core.JvmNetPortalStore
import ca.ls3.softphone.core.JvmNetPortalTransport
import ca.ls3.softphone.core.PhoneLink
import ca.ls3.softphone.core.VpnTunnel
import ca.ls3.softphone.ui.App
import ca.ls3.softphone.ui.AppState
import ca.ls3.softphone.ui.IncomingCallPopup
import ca.ls3.softphone.ui.Platform
import ca.ls3.support.WinFileDialog
import ca.ls3.support.tidyCheck

import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter

import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop

// The desktop network alarm, once the UI has made one.
internal var netAlerting: DesktopNetAlerting? = null

// A phone number a link handed to us, waiting to be dialled. Set when macOS opens
// one of our links while the app is running.
val linkedNumber: MutableState<String?> = mutableStateOf(null)

// One tick each time a second copy of the app is opened. The running app brings
// itself to the front in answer. Counting (rather than a flag) lets repeated
// requests each be seen.
val showRequest: MutableState<Int> = mutableStateOf(0)

// Start the app out of the way, not on screen.
const val STARTUP_FLAG = "--startup"

fun main(args: Array<String>) {
    // Test-only: render preview screenshots and quit.
    System.getenv("LS3_BRIDGE_SHOTS")?.let {
        previewShots(it)
        exitProcess(0)
    }
    // The process exits with the code tidyCheck returns.
    System.getenv("LS3_TIDY_CHECK")?.let { exitProcess(tidyCheck()) }

    DesktopLog.start()

    // Load the tunnel library in-process when one is found; LS3_BRIDGETUN_LIB points
    // the load at a specific library. If it does not load, the helper program is
    // used instead and the reason is kept.
    (System.getenv("LS3_BRIDGETUN_LIB")?.let { File(it) } ?: run {
        // On Windows, look for bridgetun.dll in the app's resources folder, then in
        // the dev layout under libs/dist.
        val os = System.getProperty("os.name").lowercase()
        if (os.contains("win")) {
            listOfNotNull(System.getProperty("compose.application.resources.dir"), "libs/dist/windows-x64")
                .map { File(it, "bridgetun.dll") }
                .firstOrNull { it.isFile }
        } else null
    })?.let {
        try {
            // Catching Throwable covers UnsatisfiedLinkError, which is an Error and not an
            // Exception.
            System.load(it.absolutePath)
            VpnTunnel.inProcess = true
        } catch (e: Throwable) {
            // Keep starting: the helper program takes over for this run.
            println("vpn: ${it.name} did not load, the helper program instead: ${e.message}")
            VpnTunnel.inProcessError = e.message ?: e.javaClass.simpleName
        }
    }
    // Runs after inProcess and inProcessError are settled above.
    VpnTunnel.installSelector()
    // Outside macOS, let only one copy run: a second launch hands over its support
    // link, if it has one, and quits.
    val osName = System.getProperty("os.name") ?: ""
    if (!osName.lowercase().contains("mac")) {
        // The folder is made before claim, which is handed it.
        val configDir = File(System.getProperty("user.home"), ".ls3softphone").apply { mkdirs() }
        // Only the first argument starting with "ls3support:" is passed on.
        val supportLink = args.firstOrNull { it.startsWith("ls3support:") }
        // A false claim means another copy is already running; this one quits without starting the
        // tunnel, proxy or UI.
        if (!SingleInstance.claim(configDir, supportLink)) exitProcess(0)
        // Hear from a second copy: open its support link if it carried one, and
        // come to the front.
        SingleInstance.onMessage = { line ->
            if (line.startsWith("ls3support:")) SupportChat.openLink(line)
            showRequest.value++
        }
    }
    VpnTunnel.start()

    // Recover a system proxy left behind by an earlier run, and hand AdvancedNet
    // the setter for it.
    SystemProxy.recover()
    AdvancedNet.setSystemProxy { SystemProxy.set(it) }
    // Put the proxy back when the app quits, where SystemProxy asks for it.
    if (SystemProxy.restoreOnQuit) {
        // The hook also runs on exitProcess, including the one after an update installer takes
        // over.
        Runtime.getRuntime().addShutdownHook(Thread { AdvancedNet.quitting() })
    }
    AdvancedNet.start()

    // Listen for phone links from the moment the JVM is up, so one clicked while the
    // UI is still starting is not missed.
    listenForPhoneLinks()

    // Ask for the microphone now, once there is an account to use it with, so the
    // dialog comes up while you are in front of the app rather than the first
    // moment a call comes in. None for a first-run person, who has no account yet.
    if (runCatching { ConfigStore().accounts().isNotEmpty() }.getOrDefault(true)) {
        askForTheMicrophoneNow()
    }

    // A native load failure does not stop the app: the UI still opens, showing the message as the
    // engine error instead of starting the engine.
    val nativeError = runCatching { NativeLoader.load() }.onFailure { it.printStackTrace() }.exceptionOrNull()
    ui(nativeFailure = nativeError?.let { it.message ?: it.toString() }, startHidden = STARTUP_FLAG in args)
}

/**
 * Catch macOS opening one of our links while the app is running: a support link
 * opens the support chat, a phone link hands its number to the window. Elsewhere
 * this is a no-op.
 */
private fun listenForPhoneLinks() {
    val os = (System.getProperty("os.name") ?: "").lowercase()
    if (!os.contains("mac")) return
    try {
        val desktop = Desktop.getDesktop()
        // Without open-URI support no links are received; the app starts as usual.
        if (!desktop.isSupported(Desktop.Action.APP_OPEN_URI)) return
        desktop.setOpenURIHandler { event ->
            val uri = event.uri.toString()
            // A support link opens the support chat rather than dialing a number.
            if (uri.startsWith("ls3support:", ignoreCase = true)) SupportChat.openLink(uri)
            else PhoneLink.number(uri)?.let { linkedNumber.value = it }
        }
    } catch (e: Throwable) {
        println("[links] cannot receive phone links: ${e.message}")
    }
}

/**
 * Where the call popup was last left, as long as that spot is still on one of the
 * screens; null otherwise.
 */
private fun savedPopupPosition(): WindowPosition? = runCatching {
    // The setting is "x,y" in dp, e.g. "1890.0,10.0". A missing value, a bad number or fewer than
    // two parts throws, and runCatching turns that into null. The point 20 in from the saved
    // corner must fall on a screen: on one 1920×1080 screen, "1890,10" tests (1910,30) and is
    // kept; "1900,10" tests (1920,30), which is past the right edge, so the popup goes back to the
    // top-right corner.
    val parts = ConfigStore().setting("call_popup_pos")!!.split(",").map { it.trim().toFloat() }
    val x = parts[0]
    val y = parts[1]
    val screens = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
        .map { it.defaultConfiguration.bounds }
    if (screens.none { it.contains(x.toInt() + 20, y.toInt() + 20) }) null
    else WindowPosition(x.dp, y.dp)
}.getOrNull()

internal fun savePopupPosition(p: WindowPosition) {
    // Saved as "x,y" from the dp values; a failure to save is ignored.
    runCatching { ConfigStore().setSetting("call_popup_pos", "${p.x.value},${p.y.value}") }
}

@Volatile
private var micAsked = false

/**
 * Put the macOS microphone dialog up now rather than at the first call.
 * Asked once.
 */
internal fun askForTheMicrophoneNow() {
    val os = (System.getProperty("os.name") ?: "").lowercase()
    if (!os.contains("mac")) return
    // micAsked is set before the thread starts, so the calls from launch, the accounts effect and
    // an incoming call open the microphone at most once per run.
    if (micAsked) return
    micAsked = true
    // Open and close the microphone briefly on a worker thread, which raises the
    // permission prompt without holding up the UI.
    Thread({
        try {
            // 8 kHz, 16-bit, mono, signed, little-endian; the 320 bytes read below are 160
            // samples, or 20 ms of audio.
            val format = javax.sound.sampled.AudioFormat(8000f, 16, 1, true, false)
            val info = javax.sound.sampled.DataLine.Info(javax.sound.sampled.TargetDataLine::class.java, format)
            if (javax.sound.sampled.AudioSystem.isLineSupported(info)) {
                val line = javax.sound.sampled.AudioSystem.getLine(info) as javax.sound.sampled.TargetDataLine
                line.open(format)
                try { line.start(); line.read(ByteArray(320), 0, 320) } finally {
                    // Each step is wrapped on its own so that a failing stop still lets close run.
                    runCatching { line.stop() }; runCatching { line.close() }
                }
            }
        } catch (e: Throwable) {
            println("[mic] could not ask for the microphone: ${e.message}")
        }
    }, "mic-permission").apply { isDaemon = true }.start()
}

/** The toast keys of a PBX team chat message and of a network alert; the support chat's keys are never negative. */
private const val TEAM_CHAT_TOAST = -1
internal const val NETWORK_ALERT_TOAST = -2

/**
 * Where a clicked toast leads: a Calendar notice to the Calendar tab, a network alert to the
 * Network tab, a team message to the team chat, a support chat notice to that thread.
 */
internal fun openToast(state: AppState, note: MessageToast.Toast) = when {
    note.calendar -> state.requestCalendarTab()
    note.key == NETWORK_ALERT_TOAST -> state.requestNetworkTab()
    note.key == TEAM_CHAT_TOAST -> state.requestTeamChat()
    else -> { state.teamChat = false; state.requestChatsTab(); SupportChat.openNotified(note.key) }
}

private fun ui(nativeFailure: String?, startHidden: Boolean = false) = application {
    // remember makes this block run once for the application, so the Platform hooks and AppState
    // are set up a single time.
    val state = remember {
        // Give the shared code the wall clock and time formatting before the
        // AppState exists.
        Platform.nowMillis = { System.currentTimeMillis() }
        // Desktop draws its own call card.
        Platform.ownCallCard = true
        // A fixed US locale gives "3:05 PM" whatever the system language.
        Platform.formatClockTime = { ts -> SimpleDateFormat("h:mm a", Locale.US).format(Date(ts)) }
        // Weekday names for the date dividers: current locale's day name (e.g. "Wednesday").
        Platform.formatWeekday = { ts -> SimpleDateFormat("EEEE", Locale.getDefault()).format(Date(ts)) }
        // Short date: local day and month ("17 Jan").
        Platform.formatShortDate = { ts -> SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(ts)) }
        // Network I/O runs on the IO dispatcher so the UI thread never blocks on it.
        Platform.io = Dispatchers.IO
        // Print one line for any background task that fails.
        BackgroundFailure.report = { where, error -> System.err.println("[background] $where: ${error.message ?: error}") }
        // Local midnight for the message-date dividers: midnight of the day
        // containing ts, in the user's timezone.
        Platform.startOfDay = { ts ->
            val calendar = Calendar.getInstance().apply { timeInMillis = ts }
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.timeInMillis
        }
        val netStore = JvmNetPortalStore()
        // Start the support-chat listener before the app state exists.
        SupportChat.start()
        AppState(
            chatTransport = JvmChatTransport(),
            chatStore = JvmChatSessionStore(),
            netTransport = JvmNetPortalTransport(AppVersion.value, "desktop"),
            netStore = netStore,
        ).apply {
            // Name this computer after its host, else a fixed name.
            val host = runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
            // Used when the host lookup fails or gives a blank name.
            deviceName = host?.takeIf { it.isNotBlank() } ?: "Communications Bridge (desktop)"
            if (nativeFailure == null) {
                startEngine()
            } else {
                engineError = nativeFailure
            }

            ringtonePicker = ::chooseSoundFile
            ringtonePreview = { uri -> Ringer.preview(uri) }
            openUrl = { url -> runCatching { Desktop.getDesktop().browse(URI(url)) } }
            onQuit = { this@application.exitApplication() }
            // A new team message gets the support chat's toast, keyed as the team chat's; reading
            // the chat takes it away.
            chat?.notify = { title, body -> MessageToast.show(title, body, key = TEAM_CHAT_TOAST) }
            chat?.dismissNotifications = { if (MessageToast.current?.key == TEAM_CHAT_TOAST) MessageToast.current = null }
            // A --startup launch stays hidden.
            shown = !startHidden

            // The desktop alarm for network alerts.
            val alerting = DesktopNetAlerting(netStore)
            netAlerting = alerting
            network.alerting = alerting

            // A toast for each new alert; a click on it opens the Network tab.
            network.onAlerts = { fresh ->
                for (alert in fresh) runCatching {
                    val heading = if (alert.isCritical) "Network — something is down" else "Network warning"
                    // Headline, then the device if we have it.
                    val body = listOfNotNull(alert.title.takeIf { it.isNotBlank() }, alert.device)
                        .joinToString(" — ")
                    MessageToast.show(heading, body, key = NETWORK_ALERT_TOAST)
                }
            }

            // Once no critical alert is left open and unacknowledged, stop the alarm.
            network.onAlertsCleared = { _ ->
                if (network.alerts.none { it.isCritical && !it.acknowledged }) {
                    runCatching { alerting.silence() }
                }
            }
            network.startBackgroundPolling()

            // Ring while a critical alert is open, telling the alarm whether a call
            // is ringing too; stop when none is.
            network.onCriticalOpen = {
                runCatching { alerting.ring(incoming != null) }
            }
            network.onNoCriticalOpen = {
                runCatching { alerting.silence() }
            }

            // Start with the computer, where supported; the saved choice is applied
            // again on each launch.
            autoStartSupported = AutoStart.supported()
            autoStartLabel = AutoStart.label
            applyAutoStart = { on -> AutoStart.apply(on) }
            // The saved choice is applied again at each launch, only where it is supported.
            if (autoStartSupported) AutoStart.apply(autoStart)

            // Where downloaded updates are kept and how a chosen installer is run.
            // Once the installer has taken over, the app quits.
            updateDir = UpdateInstall.downloadDir().absolutePath
            installUpdate = { path ->
                val installer = File(path)
                val given = runCatching { UpdateInstall.run(installer) }.getOrDefault(false)
                if (given) {
                    // Close the window, then make sure the process ends as well.
                    runCatching { this@application.exitApplication() }
                    Thread {
                        // This thread is not a daemon, so it keeps the JVM alive until
                        // exitProcess, giving the installer 1.2 s before the process is ended even
                        // if other threads would hold it open.
                        runCatching { Thread.sleep(1200) }
                        exitProcess(0)
                    }.start()
                }
            }
        }
    }

    // At launch and every hour after.
    LaunchedEffect(Unit) { updateCheckLoop(state) }
    // Ring for a call unless its line is on do-not-disturb; stop when it is answered or ends.
    RingEffect(state)

    // Hidden at a --startup launch; such a launch also skips the first-close notice.
    val windowOpenState = remember { mutableStateOf(!startHidden) }
    var windowOpen by windowOpenState
    // Starting true at a --startup launch means the close notice is never shown for it.
    var toldAboutTray by remember { mutableStateOf(startHidden) }
    val windowState = rememberWindowState(size = DpSize(420.dp, 640.dp))
    val stillRunningTitle = "Communications Bridge"
    val stillRunningBody = if (System.getProperty("os.name").lowercase().contains("mac"))
        "Still running — calls will ring. Its icon is in the menu bar, and clicking it in the Dock reopens this window."
    else "Still running — calls will ring. Find its icon beside the clock."
    val isLinux = System.getProperty("os.name").lowercase().contains("linux")
    val isMac = System.getProperty("os.name").lowercase().contains("mac")
    // Whether the tray actually came up this run, so a start-hidden launch knows if
    // there is an icon to reopen the window from (set in the effect below).
    var trayReady by remember { mutableStateOf(false) }
    // Whether a Dock click can reopen the window.
    var canReopen by remember { mutableStateOf(false) }

    // Put the window out of the way on close while calls can still ring. On Linux it
    // is minimised rather than hidden.
    fun hideToTray() {
        // On Linux windowOpen stays true, so state.shown follows the minimised flag alone.
        if (isLinux) {
            windowState.isMinimized = true
            if (!toldAboutTray) {
                toldAboutTray = true
                runCatching {
                    TrayMenu.notify(
                        stillRunningTitle,
                        "Still running — calls will ring. Click its icon in the dock to open it again.",
                    )
                }
            }
            return
        }
        windowOpen = false
        windowState.isMinimized = false // so the next show is not frozen into a minimised state
        if (!toldAboutTray) {
            toldAboutTray = true
            runCatching { TrayMenu.notify(stillRunningTitle, stillRunningBody) }
        }
    }

    DisposableEffect(Unit) {
        val show: () -> Unit = { windowOpen = true; windowState.isMinimized = false }
        val quit: () -> Unit = { this@application.exitApplication() }
        // install reports whether a tray icon really came up; onReopen reports whether a Dock
        // click can show the window.
        trayReady = TrayMenu.install("Communications Bridge", show, quit) { state.checkForUpdate() }
        canReopen = TrayMenu.onReopen(show)
        // Only start hidden where something will reopen it; otherwise it would be unreachable.
        if (startHidden && !trayReady && !canReopen) windowOpen = true
        // The tray is not removed here.
        onDispose { }
    }
    LaunchedEffect(windowOpen, windowState.isMinimized) {
        // The app and the support chat count as shown only when the window is open and not minimised.
        reportWindowShown(windowState, state, windowOpenState)
    }
    LaunchedEffect(Unit) {
        // Each later opening (not the first) registers the lines afresh.
        snapshotFlow { windowOpen && !windowState.isMinimized }.drop(1)
            .collect { if (it) reconnectIfWindowOpen(state, windowOpenState) }
    }
    LaunchedEffect(state.incoming) {
        // A repeat after launch is a no-op once micAsked is set.
        if (state.incoming != null) askForTheMicrophoneNow()
    }
    val link = linkedNumber.value
    // Bumps each time the window is asked to come to the front.
    var raiseRequest by remember { mutableStateOf(0) }
    LaunchedEffect(state.accounts.isNotEmpty()) {
        if (state.accounts.isNotEmpty()) askForTheMicrophoneNow()
    }
    // Starting at 0, the > 0 check keeps the first composition from raising the window; each later
    // tick raises it once.
    LaunchedEffect(showRequest.value) {
        if (showRequest.value > 0) {
            windowOpen = true
            windowState.isMinimized = false
            raiseRequest++
        }
    }
    // Clearing linkedNumber afterwards matters: the key goes back to null, so the same number
    // handed over again changes the key and goes on the keypad again.
    LaunchedEffect(link) {
        if (link != null) {
            windowOpen = true
            windowState.isMinimized = false
            raiseRequest++
            state.showOnKeypad(link)
            linkedNumber.value = null
        }
    }
    LaunchedEffect(state.incoming) {
        // An incoming call takes over from a chat or calendar toast.
        if (state.incoming != null) MessageToast.current = null
    }

    // A chat or calendar notice, while no call is ringing.
    val toast = MessageToast.current?.takeIf { state.incoming == null }
    toast?.let { note ->
        MessageToastWindow(
            state.colors,
            note,
            {
                MessageToast.current = null
                windowOpen = true; windowState.isMinimized = false; raiseRequest++
                openToast(state, note)
            },
            { if (MessageToast.current?.id == note.id) MessageToast.current = null },
        )
    }

    // A ringing call shows in its own small always-on-top window, placed where it
    // was last left, else in the top-right corner.
    if (state.incoming != null) {
        // Remembered inside the ringing branch, so this state is dropped when the call ends and
        // the saved position is read again for the next call.
        val popupState = rememberWindowState(
            position = savedPopupPosition() ?: WindowPosition(Alignment.TopEnd),
            size = DpSize(Dp.Unspecified, Dp.Unspecified),
        )
        // Remember where the popup is moved to.
        LaunchedEffect(popupState) {
            snapshotFlow { popupState.position }.collect {
                // Only absolute positions are saved; an aligned one has no coordinates to store.
                if (it is WindowPosition.Absolute) savePopupPosition(it)
            }
        }
        // Not focusable, so a ringing call does not take keystrokes away from whatever window has
        // them.
        Window(
            onCloseRequest = {},
            state = popupState,
            title = "Incoming call",
            icon = painterResource("app-icon.png"),
            undecorated = true,
            transparent = true,
            resizable = false,
            focusable = false,
            alwaysOnTop = true,
        ) {
            // The popup size is left unspecified, so the window is sized to its content.
            FitWindowToContent(window) {
                WindowDraggableArea {
                    Box(Modifier.padding(1.dp)) {
                        IncomingCallPopup(state) {
                            windowOpen = true; windowState.isMinimized = false; raiseRequest++
                        }
                    }
                }
            }
        }
    }

    // Closing never hides the window when nothing could bring it back.
    Window(
        onCloseRequest = {
            if (!trayReady && !canReopen) {
                // No tray icon and no reopen hook: macOS minimises, elsewhere the app quits.
                if (isMac) {
                    windowState.isMinimized = true
                } else {
                    exitApplication()
                }
            } else {
                hideToTray()
            }
        },
        state = windowState,
        visible = windowOpen,
        title = "Communications Bridge",
        icon = painterResource("app-icon.png"),
        onPreviewKeyEvent = ZoomKeyHandler(state),
        // Escape is the desktop's Back.
        onKeyEvent = { it.type == KeyEventType.KeyDown && it.key == Key.Escape && state.stepBack() },
    ) {
        LaunchedEffect(Unit) {
            // Hands the window to the support chat for its badge; then the first size, 420×640,
            // becomes the smallest the window can be dragged to.
            setWindowMinSize()
            window.minimumSize = window.size
        }
        // Redraw for a new display when the window moves to one.
        LaunchedEffect(Unit) { watchWindowRepaint(this@Window) }
        LaunchedEffect(Unit) {
            window.toFront()
        }
        val focused = LocalWindowInfo.current.isWindowFocused
        LaunchedEffect(focused) {
            // Coming back to the main window dismisses any toast.
            if (focused) MessageToast.current = null
            reportWindowFocus(focused)
        }
        LaunchedEffect(windowOpen, windowState.isMinimized) {
            if (windowOpen && !windowState.isMinimized) state.shown = true
        }
        LaunchedEffect(state.incoming, windowOpen) {
            if (state.incoming != null && windowOpen) window.toFront()
        }
        // Same rule: 0 is the starting value, so only a bump brings the window to the front and
        // gives it focus.
        LaunchedEffect(raiseRequest) {
            if (raiseRequest > 0) {
                window.toFront()
                window.requestFocus()
            }
        }
        App(state)
    }
}

/**
 * Let the user pick a ringtone file: the native Windows dialog where there is one,
 * else the Swing chooser. [onPicked] gets the path and the file name, or nulls.
 */
private fun chooseSoundFile(current: String?, onPicked: (String?, String?) -> Unit) {
    if (WinFileDialog.available) {
        // A "builtin:" value is not a file, so the dialog starts with no file chosen.
        val initial = current?.takeIf { !it.startsWith("builtin:") }?.let { File(it) }
        val done: (File?) -> Unit = { f ->
            SwingUtilities.invokeLater { onPicked(f?.absolutePath, f?.name) }
        }
        WinFileDialog.open(
            "Choose a ringtone",
            listOf("Sound files (WAV, AIFF, AU)" to "*.wav;*.aif;*.aiff;*.au"),
            initial,
            { SwingUtilities.invokeLater { swingSoundChooser(current, onPicked) } },
            done,
        )
        // The native dialog answers later through done, so nothing follows here.
        return
    }
    swingSoundChooser(current, onPicked)
}

private fun swingSoundChooser(current: String?, onPicked: (String?, String?) -> Unit) {
    runCatching {
        val chooser = JFileChooser().apply {
            dialogTitle = "Choose a ringtone"
            fileSelectionMode = JFileChooser.FILES_ONLY
            // Only the sound-file filter is offered.
            isAcceptAllFileFilterUsed = false
            fileFilter = FileNameExtensionFilter("Sound files (WAV, AIFF, AU)", "wav", "aif", "aiff", "au")
            current?.takeIf { !it.startsWith("builtin:") }?.let { selectedFile = File(it) }
        }
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            val file = chooser.selectedFile
            onPicked(file.absolutePath, file.name)
        } else {
            onPicked(null, null)
        }
    }.onFailure { onPicked(null, null) }
}
