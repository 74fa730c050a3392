/*
 * Runs the whole App composable in a desktop Compose test window to check the Settings and Network
 * tabs end to end. The init block loads the native library and sets the shared Platform and splash
 * globals before any AppState exists. One test adds a line in Settings, waits for it to register,
 * changes the theme, text size and bottom bar order, then rereads them from a fresh AppState over
 * the same directory. The other test pairs with a network portal served by StubServers and
 * acknowledges one of its alerts.
 */
package ca.ls3.softphone.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import androidx.compose.ui.unit.dp
import ca.ls3.softphone.core.CallLogStore
import ca.ls3.softphone.core.ConfigStore
import ca.ls3.softphone.core.ContactStore
import ca.ls3.softphone.core.JvmNetPortalStore
import ca.ls3.softphone.core.JvmNetPortalTransport
import ca.ls3.softphone.desktop.NativeLoader
import stubs.NetPortal
import stubs.StubServers
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

/** Settings and the Network tab through App, on the stand-ins. */
@OptIn(ExperimentalTestApi::class)
class MoreScreensTest {
    private val data = File("stubs/data").also { StubServers.trustIn(it) }
    /**
     * ConfigStore, CallLogStore and ContactStore all share this temp directory, so a second
     * AppState over it reads what the first one saved.
     */
    private val dir = Files.createTempDirectory("more-ui").toFile()

    init {
        // The property is set only if no earlier test set it, so all test classes in one JVM use
        // the same value. It is set before NativeLoader.load().
        System.getProperty("pjsua2.standin.port") ?: System.setProperty("pjsua2.standin.port", "0")
        NativeLoader.load()
        Platform.nowMillis = { System.currentTimeMillis() }
        splashDone = true
    }

    @Test
    fun settingsAddALineThatRegistersAndChangeTheLook() = runDesktopComposeUiTest(1000, 900) {
        val state = AppState(ConfigStore(dir), CallLogStore(dir), ContactStore(dir)).apply { startEngine() }
        setContent { App(state) }
        tap("Settings")
        tap("Add a line")
        type("Name", "Eastvale"); type("Server", "pbx.example"); type("Extension", "154"); type("Password", "secret")
        tap("Save")
        // Waits for the engine to report the new line as registered before looking for the label.
        until { state.registration["Eastvale"] == true }
        shows("Registered")

        tap("Display")
        tap("Dark")
        tap("Larger")
        // Dark turns darkTheme on, and Larger sets textScale to 1.1.
        assertEquals(true to 1.1f, state.darkTheme to state.textScale)
        // Drags the Phone handle down in six steps of 10 dp, 60 dp in all. Afterwards the bar
        // order is expected to be Recents, then Keypad.
        onNodeWithContentDescription("Move Phone").performTouchInput {
            down(center)
            repeat(6) { moveBy(Offset(0f, 10.dp.toPx())) }
            up()
        }
        until { state.barOrder == listOf("Recents", "Keypad") }
        // A fresh AppState over the same directory must read back the same theme and scale, which
        // shows they were saved and not only held in memory.
        assertEquals(true to 1.1f, AppState(ConfigStore(dir), CallLogStore(dir), ContactStore(dir)).let { it.darkTheme to it.textScale })
    }

    @Test
    fun networkTabPairsByCodeAndAcknowledgesAnAlert() = runDesktopComposeUiTest(1000, 800) {
        // The test reads portal.state directly at the end to confirm the acknowledgement reached
        // the portal.
        val portal = NetPortal.load(File(data, "netportal.json"))
        val server = StubServers.start(data, listOf(portal.service(0))).single()
        val host = "localhost:${StubServers.portOf(server)}"
        val state = AppState(ConfigStore(dir), CallLogStore(dir), ContactStore(dir), netTransport = JvmNetPortalTransport("test", "desktop"), netStore = JvmNetPortalStore(dir))
        try {
            setContent { App(state) }
            tap("Network")
            type("Pairing code", "$host/NW-0000-XX")
            tap("Pair")
            shows("The portal rejected that code: That pairing code is unknown or was already used.")
            // Replaces the text of the field that still holds the rejected code, rather than
            // typing a second copy next to it.
            onNode(hasSetTextAction() and hasText("$host/NW-0000-XX")).performTextReplacement("$host/NW-4821-QX")
            tap("Pair")
            shows("Clinic network")
            shows("Front desk AP is down")
            tap("Acknowledge")
            type("What is being done", "Replacing it")
            tap("Send")
            until { portal.state.alerts.any { it.title == "Front desk AP is down" && it.acknowledged && it.note == "Replacing it" } }
        } finally {
            // Stops the portal server even if an assertion failed.
            server.stop(0, 0)
        }
    }
}
