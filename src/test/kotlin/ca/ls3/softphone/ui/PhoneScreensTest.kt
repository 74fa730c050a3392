/*
 * Drives App in a small desktop window over the native phone engine that NativeLoader loads. The
 * far end is controlled over a loopback text socket at the port held in the pjsua2.standin.port
 * property. far() sends one command line and reads one reply line, and farCall() picks the far
 * end's last status entry for a number, which the tests poll to follow call states. registered()
 * builds an AppState over a fresh temp directory with one saved line and can start the engine.
 * show() composes App and the incoming-call popup, which is tagged so that popup() finds nodes
 * only inside it.
 */
package ca.ls3.softphone.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runDesktopComposeUiTest
import ca.ls3.softphone.core.CallLogStore
import ca.ls3.softphone.core.ConfigStore
import ca.ls3.softphone.core.ContactStore
import ca.ls3.softphone.core.JvmChatTransport
import ca.ls3.softphone.core.StoredAccount
import ca.ls3.softphone.desktop.NativeLoader
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import stubs.StubServers
import stubs.pbxService

/** The phone screens through App as the desktop window hosts it, on the pjsua2 stand-in. */
@OptIn(ExperimentalTestApi::class)
class PhoneScreensTest {
    init {
        // A free control port, unless an earlier test already opened one.
        System.getProperty("pjsua2.standin.port") ?: System.setProperty("pjsua2.standin.port", "0")
        // Both timing properties are set before NativeLoader.load() runs.
        System.setProperty("pjsua2.standin.ringMs", "50")
        System.setProperty("pjsua2.standin.answerMs", "150")
        NativeLoader.load()
        Platform.nowMillis = { System.currentTimeMillis() }
        Platform.ownCallCard = true
        splashDone = true
    }

    /**
     * Opens a new connection for every command, and reads back exactly one reply line.
     */
    private fun far(command: String): String =
        Socket(InetAddress.getLoopbackAddress(), System.getProperty("pjsua2.standin.port").toInt()).use {
            it.getOutputStream().write("$command\n".toByteArray())
            it.getInputStream().bufferedReader().readLine()
        }

    /** The far end's view of the last call with [number]. */
    private fun farCall(number: String) = far("status").split(" | ").lastOrNull { " $number " in it }.orEmpty()

    /**
     * With engine = false, the line is saved but never registers until the test calls startEngine
     * itself.
     */
    private fun registered(engine: Boolean = true): AppState {
        val dir = Files.createTempDirectory("phone-ui").toFile()
        val cfg = ConfigStore(dir).apply { save(listOf(StoredAccount("Eastvale", "pbx.example", 5060, "154", "secret"))) }
        return AppState(cfg, CallLogStore(dir), ContactStore(dir)).apply { if (engine) startEngine() }
    }

    /** The main window's content and, while a call rings, the popup window's, as Main.kt joins them. */
    private fun ComposeUiTest.show(state: AppState) = setContent {
        App(state)
        // The popup is composed only while a call is ringing, and it is wrapped in the "popup" tag
        // that popup() matches on.
        if (state.incoming != null) Box(Modifier.testTag("popup")) { IncomingCallPopup(state) {} }
    }

    private fun ComposeUiTest.popup(label: String) = onNode(hasText(label) and hasAnyAncestor(hasTestTag("popup")))

    @Test
    fun keypadCallsWhenTheLineIsUpAndTheCallCardHangsUp() = runDesktopComposeUiTest(420, 640) {
        val state = registered(engine = false)
        show(state)
        "4165550133".forEach { onNodeWithText("$it").performClick() }
        onNodeWithContentDescription("Call").performClick()
        // With the engine not started, pressing Call must report that the line is not registered
        // instead of dialling.
        onNodeWithText("Eastvale is not registered", substring = true).assertExists()

        state.startEngine()
        until { state.registration["Eastvale"] == true }
        onNodeWithContentDescription("Call").performClick()
        // The far end must confirm the call and the app must have set its start time.
        until { "CONFIRMED" in farCall("4165550133") && state.callStartedAt > 0 }
        onNodeWithContentDescription("Hang up").performClick()
        until { state.activeCallId == null && "DISCONNECTED" in farCall("4165550133") }
        assertEquals("4165550133", state.callLog.first().number)
    }

    @Test
    fun popupAnswersAndADeclinedCallIsCalledBackFromRecents() = runDesktopComposeUiTest(420, 640) {
        val state = registered()
        show(state)
        until { state.registration["Eastvale"] == true }
        // The reply has the form "ok <id>"; the id is used later to hang up from the far end and
        // to match activeCallId.
        val id = far("call Eastvale 4165550182 Dana Whitfield").removePrefix("ok ").toInt()
        until { state.incoming != null }
        popup("Dana Whitfield").assertExists()
        popup("Answer").performClick()
        until { "CONFIRMED" in farCall("4165550182") && state.activeCallId == id }
        far("hangup $id")
        until { state.activeCallId == null }

        far("call Eastvale 4165550144 Avery Stone")
        until { state.incoming != null }
        popup("Decline").performClick()
        // A declined call is still logged, which is what lets Recents offer to call it back.
        until { state.callLog.any { it.number == "4165550144" } }
        onNodeWithText("Recents").performClick()
        onNodeWithText("Avery Stone").performClick()
        onNodeWithText("Call back").performClick()
        // Status must show an outgoing call to the number that was declined.
        until { " out 4165550144 " in far("status") }
    }

    @Test
    fun aHeldLegStopsHearingTheMicrophoneUntilTakenBack() = runDesktopComposeUiTest(420, 640) {
        val state = registered()
        show(state)
        until { state.registration["Eastvale"] == true }
        // Dials by tapping each keypad digit, presses Call, then waits for the far end to confirm.
        fun call(number: String) {
            number.forEach { onNodeWithText("$it").performClick() }
            onNodeWithContentDescription("Call").performClick()
            until { "CONFIRMED" in farCall(number) && state.callStartedAt > 0 }
        }
        call("4165550123")
        onNodeWithText("Add call").performClick()
        call("102")
        // Placing the second call must leave the first leg on local hold and hearing nothing from
        // the microphone.
        until { "hold=local hears=-" in farCall("4165550123") }
        onNodeWithText("Swap").performClick()
        // Swap reverses the two legs: the first hears the microphone again and the second goes on
        // hold.
        until { "hold=no hears=mic" in farCall("4165550123") && "hold=local hears=-" in farCall("102") }
    }

    /**
     * This field is initialized when the instance is built, like the others, so trustIn has
     * already run before any test starts a server.
     */
    private val data = File("stubs/data").also { StubServers.trustIn(it) }

    @Test
    fun anIncomingCallShowsTheCallersCustomerPageOnTheCallCard() = runDesktopComposeUiTest(420, 640) {
        val pbx = StubServers.start(data, listOf(pbxService(data, 0))).single()
        try {
            val dir = Files.createTempDirectory("phone-ui").toFile()
            // The PBX server's address and port go in the line's server field, so App's requests
            // for this line reach that server.
            val line = StoredAccount("Eastvale", "localhost:${StubServers.portOf(pbx)}", 5060, "101", "tobias-101")
            val state = AppState(ConfigStore(dir).apply { save(listOf(line)) }, CallLogStore(dir), ContactStore(dir), JvmChatTransport())
            var opened: String? = null
            // Records the URL instead of opening it, so the test can check which page would be
            // opened.
            state.openUrl = { opened = it }
            state.startEngine()
            show(state)
            until { state.registration["Eastvale"] == true }
            far("call Eastvale 9055550142 Joleen")
            // Waits until the ringing call has a customer URL, before the popup is checked for the
            // link.
            until { state.incoming?.customerUrl != null }
            popup("Customer page").assertExists()
            popup("Answer").performClick()
            until { state.callStartedAt > 0 }
            onNodeWithText("Customer page").performClick()
            assertEquals("https://crm.example/customers/41", opened)
        } finally {
            pbx.stop(0, 0)
        }
    }
}
