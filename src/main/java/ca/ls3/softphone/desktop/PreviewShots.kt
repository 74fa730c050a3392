/*
 * Produces PNG screenshots of the softphone client and its hosted chat, meet, settings, tasks and
 * team views by rendering Compose content off-screen in an ImageComposeScene at density 2.
 * previewShots seeds one AppState and one support-chat state with demo data, assigns behaviour to
 * the global Platform hooks, and calls shot for each named view. Because the hooks and both states
 * are shared, each shot sees whatever earlier steps set, so the order of calls matters. shot
 * builds one scene per image, advances a virtual frame clock, can inject a click, right click or
 * long press, and writes the last frame. The helper functions build their own AppState over a
 * temporary home and a sample PBX, and some drive scenes directly to send drags or keys, or to
 * count board reads while the window is hidden.
 */
package ca.ls3.softphone.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import ca.ls3.softphone.core.AvailableUpdate
import ca.ls3.softphone.core.CallLogEntry
import ca.ls3.softphone.core.CallLogStore
import ca.ls3.softphone.core.ConfigStore
import ca.ls3.softphone.core.ContactStore
import ca.ls3.softphone.core.ListRef
import ca.ls3.softphone.core.ReleaseInfo
import ca.ls3.softphone.core.StoredAccount
import ca.ls3.softphone.ui.App
import ca.ls3.softphone.ui.AppState
import ca.ls3.softphone.ui.Platform
import ca.ls3.softphone.ui.darkColors
import ca.ls3.softphone.ui.lightColors
import ca.ls3.support.AppState as SupportState
import ca.ls3.support.CalendarApp
import ca.ls3.support.Channel
import ca.ls3.support.ChatSettings
import ca.ls3.support.ChatSignOut
import ca.ls3.support.Company
import ca.ls3.support.HostCompanyRail
import ca.ls3.support.LS3Theme
import ca.ls3.support.LocalPalette
import ca.ls3.support.MeetApp
import ca.ls3.support.Meeting
import ca.ls3.support.PersonMenu
import ca.ls3.support.Phase
import ca.ls3.support.ThemeChoice
import ca.ls3.support.hostPalette
import ca.ls3.support.installJvmPlatform
import de.connect2x.trixnity.core.model.RoomId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.jetbrains.skia.EncodedImageFormat
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders the client in narrow and wide form from demo data and writes PNGs into [dir] — a quick
 * visual check.
 */
fun previewShots(dir: String) {
    // mkdirs also creates any missing parent folders.
    val out = File(dir).apply { mkdirs() }
    // A freshly created temporary folder backs the stores, so each run starts from empty config,
    // call log and contacts.
    val home = Files.createTempDirectory("bridge-shots").toFile()

    val cfg = ConfigStore(home).apply {
        save(listOf(StoredAccount("Eastvale", "pbx.example", user = "154", authUser = "-")))
        // Mark the recents tab as already visited.
        setSetting("recentsSeen", "0")
    }
    // In milliseconds, so the entries below sit 10, 50, about 117 (7,000,000 ms) and 150 minutes
    // back.
    val now = System.currentTimeMillis()
    val state = AppState(cfg, CallLogStore(home), ContactStore(home)).apply {
        // Times relative to now so relative formatting ("10m ago") stays sensible.
        listOf(
            CallLogEntry(now - 10 * 60_000, "in", "Dana Whitfield", "4165550101", false, 0),
            CallLogEntry(now - 50 * 60_000, "in", "", "4165550182", true, 240),
            CallLogEntry(now - 7_000_000, "out", "Jordan Hale", "4165550133", true, 720),
            CallLogEntry(now - 150 * 60_000, "in", "Avery Stone", "4165550144", false, 0),
        ).forEach { callLog.add(it) }
        // A partial number left in the dialer, so the phone shots show typed digits.
        dialNumber = "41655501"
    }

    // The shots below draw [state] into [out] unless told otherwise.
    fun shot(name: String, w: Int = 390, h: Int = 844, frames: Int = 3, tap: Pair<Float, Float>? = null) =
        shot(state, out, name, w, h, frames, tap)

    // The support chat runs on a cancelled scope: seeded, never connected.
    val scope = CoroutineScope(Job().apply { cancel() })
    // This one support state backs every chat, rail, meet and settings hook below, so its theme,
    // meetings and flags carry into every later shot.
    val support = SupportState(scope)
    // Platform hooks are global: each assignment stays in force for every later shot in this run.
    Platform.calendar = { CalendarApp(support) }
    Platform.files = { }
    Platform.supportSignedIn = { true }
    shot("phone")
    // Taps are in dp of the 390 x 844 layout, and shot doubles them, so this one lands at (586,
    // 1464) in the image.
    shot("phone-recents", tap = 293f to 732f)
    // At width 360, x 180 is half the width.
    shot("phone-calendar", w = 360, tap = 180f to 815f)
    // Thirty frames run before the tap and thirty after it, 480 ms of frame time each, against 48
    // ms for the default three.
    shot("phone-more", frames = 30, tap = 351f to 815f)

    // Runs while the theme is still light; it clears the saved bar order first and, when the drag
    // handle is given, may leave the order changed for later shots of state.
    editBarShots(out, state)

    // Dark stays on through the wide and embedded chat shots until it is set back to light below.
    state.setDarkTheme(true)
    shot("phone-dark")

    shot("wide", 1300, 820)

    // Embedded mode: the Chats tab with spaces hosted inside the softphone.
    val sp = ca.ls3.support.Platform
    // Set once and never cleared here, so every later shot renders with the hosted chat.
    sp.embedded = true
    // The embedded chat reads the softphone's colors for the current mode.
    sp.palette = { dark ->
        val c = if (dark) darkColors else lightColors
        hostPalette(
            dark, c.background, c.surface, c.inputBackground, c.border,
            c.text, c.muted, c.accent, c.onAccent, c.chipBackground,
            c.myBubble, c.danger, c.notice, c.onNotice, c.fill, c.onFill,
        )
    }

    fun room(id: String) = RoomId(id)

    // Index i yields space "!s$i:x", channel "!c$i:x" and channel activity i hours back, e.g.
    // Southgate (i = 3) at now - 10,800,000 ms.
    support.companies = listOf(
        "Northlane" to "#7FD3F0",
        "Westridge" to "#B5E37A",
        "Eastvale" to "#C9D1DC",
        "Southgate" to "#E3D3B0",
    ).mapIndexed { i, (name, color) ->
        Company(
            room("!s$i:x"), name, null, "normal", "", color,
            listOf(Channel(room("!c$i:x"), "general", now - i * 3_600_000L, "\$e$i")),
        )
    }
    support.phase = Phase.SignedIn
    support.openCompany = room("!s0:x")
    // Each hosted hook copies the shell's dark flag into support.theme before composing, so the
    // chat follows the softphone's light or dark mode.
    Platform.supportChat = { dark ->
        support.theme = if (dark) ThemeChoice.Dark else ThemeChoice.Light
        ca.ls3.support.App(support)
    }
    // The host's flag is passed straight through to the support platform's hostRail.
    Platform.chatRailHosted = { flag -> sp.hostRail = flag }
    // True here, since four companies are seeded.
    Platform.chatRailCompanies = { support.companies.size > 1 }
    Platform.chatRail = { dark, modifier ->
        support.theme = if (dark) ThemeChoice.Dark else ThemeChoice.Light
        HostCompanyRail(support, modifier)
    }
    Platform.startTab = "chats"
    // Unread badges: a count and a mention.
    Platform.supportUnread = { 3 }
    Platform.supportMention = { true }
    // The dark theme from the earlier setDarkTheme(true) is still on for this shot.
    shot("wide-chats", 1300, 820)

    state.setDarkTheme(false)
    shot("wide-chats-light", 1300, 820)

    // The Meet tab, from seeded meetings.
    Platform.meet = { dark ->
        support.theme = if (dark) ThemeChoice.Dark else ThemeChoice.Light
        MeetApp(support)
    }
    Platform.meetShown = { true }
    // The lambda reads waitingCount each time it runs, so it reflects the meetings seeded just
    // below.
    Platform.meetCount = { support.meet.waitingCount }
    installJvmPlatform()
    // In seconds, unlike now above; the meetings sit 720 s (12 min), 93,600 s (26 h), 180,000 s
    // (50 h) and 10,800 s (3 h) after it.
    val nowSec = System.currentTimeMillis() / 1000
    support.meet.previewWith(
        listOf(
            Meeting("https://meet.example", "Northlane", "1", "Weekly install review", nowSec + 720, 30, true, "", "https://meet.example/?m=1", "HOST", 5, 4, true),
            Meeting("https://meet.example", "Eastvale", "2", "Router rollout plan", nowSec + 93_600, 60, false, "", "", "NEEDS-ACTION", 4, 2),
            Meeting("https://meet.example", "Northlane", "3", "Billing check", nowSec + 180_000, 30, false, "", "", "NEEDS-ACTION", 3, 1),
            Meeting("https://meet.example", "Southgate", "4", "Vendor call", nowSec + 10_800, 30, true, "", "https://meet.example/?m=4", "HOST", 2, 2, true),
        ),
        setOf(support.companies[0].spaceId.full),
    )
    Platform.startTab = "meet"
    shot("wide-meet", 1300, 820)
    // Six frames rather than the default three before capture.
    shot("phone-meet", frames = 6)
    // The Cancel prompt, wide, then on the phone over the hosted meetings only.
    val allMeetings = support.meet.meetings
    // first throws if no seeded meeting has room "4"; here it matches the Southgate meeting.
    support.meet.cancelling = allMeetings.first { it.room == "4" }
    shot("wide-meet-cancel", 1300, 820)
    // Keeps only meetings whose host flag is set, with the same Northlane space set passed again.
    support.meet.previewWith(
        allMeetings.filter { it.host },
        setOf(support.companies[0].spaceId.full),
    )
    // Cleared so the host-only list is shot without the prompt before the prompt shot.
    support.meet.cancelling = null
    shot("phone-meet-host", frames = 6)
    support.meet.cancelling = allMeetings.first { it.room == "4" }
    shot("phone-meet-cancel", frames = 6)
    // The prompt is cleared and the full list restored, so later shots start from the seeded
    // meetings.
    support.meet.cancelling = null
    support.meet.previewWith(allMeetings, setOf(support.companies[0].spaceId.full))
    // The scheduler in both shells.
    support.meet.scheduling = true
    shot("wide-meet-new", 1300, 820, 8)
    shot("phone-meet-new", frames = 8)
    support.meet.scheduling = false

    // The person menu alone, over the chat's ground: warm-up frames first, then one still.
    run {
        // Set directly, since no hook supplies a dark flag for this scene.
        support.theme = ThemeChoice.Dark
        // 900 x 700 pixels at density 2 gives a 450 x 350 dp canvas.
        val scene = ImageComposeScene(900, 700, Density(2f), content = {
            LS3Theme(support.theme) {
                Box(
                    Modifier.fillMaxSize().background(LocalPalette.current.ground).padding(40.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The three callbacks are no-ops; only the menu's look is captured.
                    PersonMenu(support, true, "Casey Rowe", {}, {}, {})
                }
            }
        })
        var img = scene.render()
        // Renders at 16, 32, 48 and 64 ms let the entry settle; only the last image is saved.
        repeat(4) { img = scene.render(16_000_000L * (it + 1)) }
        File(out, "person-menu.png").writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
        scene.close()
    }

    // The Settings tab, wide and on the phone.
    Platform.chatSignOut = { dark ->
        support.theme = if (dark) ThemeChoice.Dark else ThemeChoice.Light
        ChatSignOut(support)
    }
    // part, wide and onClose pass to ChatSettings unchanged; only the theme is set here.
    Platform.chatSettings = { dark, part, wide, onClose ->
        support.theme = if (dark) ThemeChoice.Dark else ThemeChoice.Light
        ChatSettings(support, part, wide, onClose)
    }
    Platform.secureState = { "on" }
    Platform.startTab = "settings"
    shot("wide-settings", 1300, 820)
    shot("phone-settings")
    shot("phone-settings-sounds", frames = 6, tap = 286f to 465f)
    // Positional arguments are w, h, frames and tap: 1300 x 820, six frames, and a tap at (546,
    // 448) dp.
    shot("wide-settings-display", 1300, 820, 6, 546f to 448f)
    // Back to the meet tab for a short 540 dp-high window.
    Platform.startTab = "meet"
    shot("wide-bar", 1300, 540)

    // Short and wide windows, dark.
    state.setDarkTheme(true)
    // Dark is on again for these and the later shots of state.
    shot("wide-short", 1000, 440)
    shot("landscape-phone", 900, 420)

    shot("wide-640-chats", 1000, 640)

    // An available update, set through the state's private delegate.
    run {
        // Kotlin stores a delegated property in a private field named "<name>$delegate"; setting
        // isAccessible lifts the private access check so the field can be read.
        val field = AppState::class.java.getDeclaredField("update\$delegate").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val update = field.get(state) as MutableState<AvailableUpdate?>
        // A release with two lines of notes, so the banner shows both.
        update.value = AvailableUpdate(
            ReleaseInfo("9.99", releaseNotes = "Calls and chats are quicker to reach.\nSmaller fixes."),
            "",
        )
        // Expanded so the notes are visible, with the start tab left empty.
        state.updateCollapsed = false
        Platform.startTab = ""
        shot("wide-520-update", 1000, 520)
        // Collapsed again and cleared, so no later shot shows the update.
        state.updateCollapsed = true
        update.value = null
    }

    // At the largest text scale, then back down and two steps up.
    repeat(10) { state.stepTextScale(+1) }
    // The text scale lives on AppState, so it carries into both shots and, after the steps below,
    // into every later use of state.
    shot("wide-520-text150", 1000, 520)
    shot("wide-text150", 1300, 820)
    repeat(10) { state.stepTextScale(-1) }
    repeat(2) { state.stepTextScale(+1) }

    // A function type drops the defaults, so the helpers give all eight arguments in order:
    // name, w, h, frames, tap, app, press, settle.
    taskShots(out, BoundShot(state, out))
    noBoardShot(BoundShot(state, out))
    teamShots(BoundShot(state, out))

    println("shots in $out")
}

/**
 * Renders [app] at density 2 (twice the logical [w] x [h]) into `name.png`. [frames] animation
 * steps and [settle] ms of wall-clock frames run first, and again after the optional [tap].
 */
internal fun shot(
    state: AppState,
    out: File,
    name: String,
    w: Int = 390,
    h: Int = 844,
    frames: Int = 3,
    tap: Pair<Float, Float>? = null,
    app: AppState = state,
    press: Press = Press.Click,
    settle: Long = 0,
) {
    // Each call composes a new scene at twice w and h, e.g. 390 x 844 dp gives 780 x 1688 pixels;
    // finally closes it even when a render or write throws.
    val scene = ImageComposeScene(w * 2, h * 2, Density(2f), content = { App(app) })
    try {
        // Frame time in nanoseconds, counted from the untimed first render.
        var t = 0L
        var img = scene.render()

        // Advances wall clock and frame time together in 50 ms steps, so 600 ms makes 12 renders;
        // a value that is not a multiple of 50 rounds up, and zero or less renders nothing.
        fun wait(ms: Long) {
            var left = ms
            while (left > 0) {
                Thread.sleep(50)
                left -= 50
                t += 50_000_000
                img = scene.render(t)
            }
        }

        // Each frame moves the clock 16 ms, so three frames end at 48 ms.
        repeat(frames) { t += 16_000_000; img = scene.render(t) }
        wait(settle)

        if (tap != null) {
            // Deliveries carry the scene's density: coordinates are in frame pixels.
            val at = Offset(tap.first * 2, tap.second * 2)
            // A right click sends a press with the secondary button down, then its release, both
            // at the same point.
            if (press == Press.RightClick) {
                scene.sendPointerEvent(
                    PointerEventType.Press,
                    at,
                    buttons = PointerButtons(isSecondaryPressed = true),
                    button = PointerButton.Secondary,
                )
                scene.sendPointerEvent(PointerEventType.Release, at, button = PointerButton.Secondary)
            } else {
                // Click and Hold both press and release at the same point; Hold lets 800 ms (16
                // steps) pass between them.
                scene.sendPointerEvent(PointerEventType.Press, at)
                // A long press: hold before releasing.
                if (press == Press.Hold) {
                    wait(800)
                }
                scene.sendPointerEvent(PointerEventType.Release, at)
            }
            // Without these frames the saved image would still be the last frame from before the
            // tap.
            repeat(frames) { t += 16_000_000; img = scene.render(t) }
            wait(settle)
        }

        // Only the last rendered frame is written, and !! throws if PNG encoding returns null.
        File(out, "$name.png").writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
    } finally {
        scene.close()
    }
}

/** The Tasks tab over a sample PBX, its menus and editor, wide and on the phone. */
private fun taskShots(
    out: File,
    shot: (String, Int, Int, Int, Pair<Float, Float>?, AppState, Press, Long) -> Unit,
) {
    // A separate temporary home, so this AppState starts from its own empty stores.
    val home = Files.createTempDirectory("bridge-shots-tasks").toFile()
    val cfg = ConfigStore(home).apply {
        save(
            listOf(
                StoredAccount("Northlane", "pbx.northlane.example", user = "101", authUser = "-"),
                StoredAccount("Eastvale", "pbx.eastvale.example", user = "154", authUser = "-"),
            ),
        )
        // Dark comes from the saved theme setting here rather than from setDarkTheme.
        setSetting("theme", "dark")
    }
    val pbx = SamplePbx()
    val app = AppState(cfg, CallLogStore(home), ContactStore(home), pbx)
    // Asserted non-null, so an AppState without tasks throws here.
    val tasks = app.tasks!!
    // List 11 of the Northlane account is selected before refresh, and the sleep below leaves time
    // for the answer.
    app.syncTasks()
    tasks.select(ListRef.List("Northlane", 11))
    tasks.refresh()
    // The sample PBX answers off-thread.
    Thread.sleep(600)
    Platform.startTab = "tasks"
    // Positional order is name, w, h, frames, tap, app, press, settle: no tap and 600 ms of
    // settle.
    shot("tasks", 1300, 820, 3, null, app, Press.Click, 600)
    // A right click at (620, 457) dp; the next shot clicks the same point.
    shot("tasksmenu", 1300, 820, 3, 620f to 457f, app, Press.RightClick, 400)
    shot("tasksedit", 1300, 820, 3, 620f to 457f, app, Press.Click, 400)
    shot("taskscardmenu", 1300, 820, 3, 486f to 250f, app, Press.RightClick, 400)
    // The editor before and after Escape, in a scene of its own.
    run {
        // 2600 x 1640 pixels is the 1300 x 820 dp wide layout.
        val scene = ImageComposeScene(2600, 1640, Density(2f), content = { App(app) })
        try {
            // frames(n) sleeps 50 ms per render and advances frame time by the same, so frames(12)
            // covers 600 ms of both.
            var frameTime = 0L
            var img = scene.render()
            fun frames(n: Int) {
                repeat(n) { Thread.sleep(50); frameTime += 50_000_000L; img = scene.render(frameTime) }
            }
            frames(12)
            // (1240, 914) is (620, 457) dp doubled, the same point clicked in tasksedit.
            val name = Offset(1240f, 914f) // frame pixels, x2 for density
            scene.sendPointerEvent(PointerEventType.Press, name)
            scene.sendPointerEvent(PointerEventType.Release, name)
            frames(8)
            File(out, "taskseditesc-before.png").writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
            // Only a key-down is sent; the after image is taken 8 frames (400 ms) later.
            scene.sendKeyEvent(KeyEvent(Key.Escape, KeyEventType.KeyDown))
            frames(8)
            File(out, "taskseditesc.png").writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
        } finally {
            scene.close()
        }
    }
    // thirdPin changes what the sample PBX returns; refresh and the 600 ms sleep let the answer
    // arrive before the shot.
    pbx.thirdPin = true
    tasks.refresh()
    Thread.sleep(600)
    shot("tasksfull", 1300, 820, 3, 620f to 457f, app, Press.RightClick, 400)
    // Reset so the phone shots below use the default sample data.
    pbx.thirdPin = false
    tasks.refresh()
    Thread.sleep(600)
    shot("phonetasks", 390, 844, 3, null, app, Press.Click, 600)
    // A held press at (160, 645) dp on the phone layout, with 400 ms of settle before and after.
    shot("phonetaskssheet", 390, 844, 3, 160f to 645f, app, Press.Hold, 400)
    // Left empty for the shots that follow.
    Platform.startTab = ""
}

/** A second account whose PBX serves no board, in both shells. */
private fun noBoardShot(
    shot: (String, Int, Int, Int, Pair<Float, Float>?, AppState, Press, Long) -> Unit,
) {
    // Its own temporary home with two accounts, the second on a different host from taskShots.
    val home = Files.createTempDirectory("bridge-shots-noboard").toFile()
    val cfg = ConfigStore(home).apply {
        save(
            listOf(
                StoredAccount("Northlane", "pbx.northlane.example", user = "101", authUser = "-"),
                StoredAccount("Eastvale", "pbx.old.example", user = "154", authUser = "-"),
            ),
        )
        setSetting("theme", "dark")
        setSetting("recentsSeen", "0")
    }
    // An anonymous subclass with no members of its own.
    val pbx = object : SamplePbx() {}
    val app = AppState(cfg, CallLogStore(home), ContactStore(home), pbx)
    app.dialNumber = "41655501"
    Platform.startTab = ""
    // Both shells are shot with no tap and 600 ms of settle.
    shot("phonenoboard", 390, 844, 3, null, app, Press.Click, 600)
    shot("widenoboard", 1300, 820, 3, null, app, Press.Click, 600)
}

/**
 * The team board: phones in both shells, Issues and Callers, and the board's reads while the
 * window is hidden.
 */
private fun teamShots(
    shot: (String, Int, Int, Int, Pair<Float, Float>?, AppState, Press, Long) -> Unit,
) {
    // The softphone Platform's clock reads system time, and "h:mm a" with Locale.US renders times
    // such as 3:05 PM.
    ca.ls3.softphone.ui.Platform.nowMillis = { System.currentTimeMillis() }
    ca.ls3.softphone.ui.Platform.formatClockTime = { millis ->
        SimpleDateFormat("h:mm a", Locale.US).format(Date(millis))
    }
    val home = Files.createTempDirectory("bridge-shots-team").toFile()
    val cfg = ConfigStore(home).apply {
        save(
            listOf(
                StoredAccount("Northlane", "pbx.northlane.example", user = "200", authUser = "-"),
                StoredAccount("Eastvale", "pbx.eastvale.example", user = "154", authUser = "-"),
            ),
        )
        setSetting("theme", "dark")
        setSetting("recentsSeen", "0")
    }
    val now = System.currentTimeMillis()
    val pbx = SampleBoard()
    val app = AppState(cfg, CallLogStore(home), ContactStore(home), pbx)
    // Two recent calls with no names, 10 and 50 minutes back.
    listOf(
        CallLogEntry(now - 10 * 60_000, "in", "", "6475550111", false, 0),
        CallLogEntry(now - 50 * 60_000, "in", "", "2895550155", false, 0),
    ).forEach { app.callLog.add(it) }
    app.dialNumber = "90555501"
    Platform.startTab = ""
    // 900 ms of settle gives the sample board 18 render steps before and after capture.
    shot("teamphones", 1300, 820, 3, null, app, Press.Click, 900)
    shot("teamphoneswide", 1720, 960, 3, null, app, Press.Click, 900)
    // team is asserted non-null on each use, and each open is closed before the next, so each shot
    // shows one panel.
    app.team!!.openIssues()
    shot("teamissues", 1720, 960, 3, null, app, Press.Click, 900)
    app.team!!.closeIssues()
    app.team!!.openCallers()
    shot("teamcallers", 1720, 960, 3, null, app, Press.Click, 900)
    app.team!!.closeCallers()
    app.team!!.showTeam = true
    shot("phoneteam", 390, 844, 3, null, app, Press.Click, 900)
    // Counts the board's reads while the window is hidden and once it shows again.
    val scene = ImageComposeScene(2600, 1640, Density(2f), content = { App(app) })
    try {
        var t = 0L
        fun frames(ms: Long) {
            var left = ms
            while (left > 0) {
                Thread.sleep(50)
                left -= 50
                t += 50_000_000
                scene.render(t)
            }
        }
        frames(1500)
        // The 500 ms after hiding lets the hidden state take effect before the baseline count is
        // read.
        app.shown = false
        frames(500)
        // Worked case: counts of 20 here, 22 after the hidden span and 25 after showing print 2
        // reads while hidden and 3 on showing again.
        val before = pbx.reads.get()
        // Seven seconds hidden is 140 steps.
        frames(7000)
        val hidden = pbx.reads.get() - before
        app.shown = true
        frames(1500)
        println("team board: $hidden reads while hidden, ${pbx.reads.get() - before - hidden} on showing again")
    } finally {
        scene.close()
    }
    // Shot while calling as the second account, with Northlane set back afterwards.
    app.callingAs = "Eastvale"
    shot("phoneteam-callas", 390, 844, 3, null, app, Press.Click, 900)
    app.team!!.showTeam = false
    app.callingAs = "Northlane"
    // All phones are shown in taller windows (1150 and 1640 dp high), then turned off again.
    app.showAllPhones(true)
    shot("teamphones-all", 1300, 1150, 3, null, app, Press.Click, 900)
    app.team!!.showTeam = true
    shot("phoneteam-all", 390, 1640, 3, null, app, Press.Click, 900)
    app.team!!.showTeam = false
    app.showAllPhones(false)
    // quiet is set and the board gets 5600 ms (112 steps) before and after capture.
    pbx.quiet = true
    shot("teamphones-nomissed", 1300, 820, 3, null, app, Press.Click, 5600)
}

/**
 * The phone's bar editor: the menu from a shortcut, then, if `LS3_EDITBAR_HANDLE` gives the
 * handle's "x,y", a drag, a held drag and a short drag.
 */
private fun editBarShots(out: File, state: AppState) {
    // Default (empty) order every run.
    state.saveBarOrder(emptyList())
    // 780 x 1688 pixels is the 390 x 844 dp phone layout.
    val scene = ImageComposeScene(780, 1688, Density(2f), content = { App(state) })
    try {
        var t = 0L
        var img = scene.render()
        // No sleeps here: frame time moves 16 ms per render while wall time barely passes.
        fun frames(n: Int) { repeat(n) { t += 16_000_000; img = scene.render(t) } }

        // Deliveries carry the scene's 2x frame coordinates.
        fun at(x: Float, y: Float) = Offset(x * 2, y * 2)
        // Each tap is followed by 40 frames, 640 ms of frame time.
        fun tap(x: Float, y: Float) {
            scene.sendPointerEvent(PointerEventType.Press, at(x, y))
            scene.sendPointerEvent(PointerEventType.Release, at(x, y))
            frames(40)
        }
        frames(3)
        tap(351f, 815f) // edit toggle
        tap(330f, 671f) // context menu from a shortcut
        // Captures the menu opened by the second tap.
        File(out, "phone-editbar.png").writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
        // Kept to print beside the order after the drag.
        val before = state.barOrder

        // A value such as "200,650" parses to (200, 650); an unset variable, or anything that does
        // not give exactly two floats, ends the function here after the menu shot, and finally
        // still closes the scene.
        val handle = System.getenv("LS3_EDITBAR_HANDLE")
            ?.split(",")?.mapNotNull { it.toFloatOrNull() }?.takeIf { it.size == 2 }
            ?.let { it[0] to it[1] } ?: return
        val (hx, hy) = handle
        // Mid-drag: hold the handle and move in small steps.
        scene.sendPointerEvent(PointerEventType.Press, at(hx, hy))
        frames(2)
        // Thirty 8 dp steps end 240 dp below the handle, where the release is sent.
        for (i in 1..30) {
            scene.sendPointerEvent(PointerEventType.Move, at(hx, hy + 8f * i))
            frames(1)
        }
        // Captured while the pointer is still pressed.
        File(out, "phone-editbar-drag.png").writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
        scene.sendPointerEvent(PointerEventType.Release, at(hx, hy + 240f))
        frames(40)
        File(out, "phone-editbar-after.png").writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
        println("edit bar: before=$before after=${state.barOrder}")

        // Held: press, wait in wall-clock time, then drag back up and release.
        val heldY = hy + 168f
        scene.sendPointerEvent(PointerEventType.Press, at(hx, heldY))
        // Fifty renders that each sleep 16 ms give about 800 ms of wall-clock and frame time while
        // pressed; then twelve 5 dp moves end 60 dp up, where the release is sent.
        repeat(50) { t += 16_000_000; Thread.sleep(16); img = scene.render(t) }
        for (i in 1..12) {
            scene.sendPointerEvent(PointerEventType.Move, at(hx, heldY - 5f * i))
            frames(1)
        }
        scene.sendPointerEvent(PointerEventType.Release, at(hx, heldY - 60f))
        frames(40)
        println("edit bar held: after=${state.barOrder}")

        // A short drag.
        scene.sendPointerEvent(PointerEventType.Press, at(hx, hy))
        frames(2)
        // Four 7 dp steps end 28 dp down, matching the release point.
        for (i in 1..4) {
            scene.sendPointerEvent(PointerEventType.Move, at(hx, hy + 7f * i))
            frames(1)
        }
        scene.sendPointerEvent(PointerEventType.Release, at(hx, hy + 28f))
        frames(20)
        println("edit bar half: after=${state.barOrder}")
    } finally {
        scene.close()
    }
}
