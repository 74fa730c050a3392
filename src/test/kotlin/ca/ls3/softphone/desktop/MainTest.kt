package ca.ls3.softphone.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runDesktopComposeUiTest
import ca.ls3.softphone.core.CallLogStore
import ca.ls3.softphone.core.ConfigStore
import ca.ls3.softphone.core.ContactStore
import ca.ls3.softphone.core.StoredAccount
import ca.ls3.softphone.core.JvmNetPortalStore
import ca.ls3.softphone.core.JvmNetPortalTransport
import ca.ls3.softphone.ui.App
import ca.ls3.softphone.ui.AppState
import ca.ls3.softphone.ui.Platform
import ca.ls3.softphone.ui.splashDone
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class MainTest {
    @Test
    fun shotsAreWrittenAndTheTidyCheckPasses() {
        val home = Files.createTempDirectory("shots-home").toFile()
        val dir = File(home, "shots")
        // LS3_BRIDGE_SHOTS names the folder the run writes its PNGs to; the process gets up to ten
        // minutes to finish.
        val shots = launch(home, mapOf("LS3_BRIDGE_SHOTS" to dir.path))
        assertTrue(shots.waitFor(10, TimeUnit.MINUTES))
        assertEquals(0, shots.exitValue())
        val written = dir.listFiles()!!.filter { it.name.endsWith(".png") }
        for (name in listOf("phone", "wide", "wide-chats", "wide-meet", "person-menu", "wide-settings", "tasks", "teamphones", "phonenoboard")) {
            assertTrue(written.any { it.name == "$name.png" }, "$name.png")
        }
        // Every PNG written must decode to an image of nonzero width.
        written.forEach { assertTrue(ImageIO.read(it).width > 0, it.name) }

        val tidy = launch(home, mapOf("LS3_TIDY_CHECK" to "1"))
        assertTrue(tidy.waitFor(2, TimeUnit.MINUTES))
        assertEquals(0, tidy.exitValue())
    }

    @Test
    fun anIncomingCallRingsTheLinesToneUntilAnswered() = runDesktopComposeUiTest {
        System.getProperty("pjsua2.standin.port") ?: System.setProperty("pjsua2.standin.port", "0")
        NativeLoader.load()
        Platform.nowMillis = { System.currentTimeMillis() }
        val dir = Files.createTempDirectory("ring").toFile()
        val line = StoredAccount("Eastvale", "pbx.example", 5060, "154", "secret", ringtoneUri = "builtin:pulse")
        val state = AppState(ConfigStore(dir).apply { save(listOf(line)) }, CallLogStore(dir), ContactStore(dir)).apply { startEngine() }
        // Only RingEffect is composed, so the ringer follows AppState alone.
        setContent { RingEffect(state) }
        waitUntil(timeoutMillis = 5000) { state.registration["Eastvale"] == true }
        Socket(InetAddress.getLoopbackAddress(), System.getProperty("pjsua2.standin.port").toInt()).use {
            it.getOutputStream().write("call Eastvale 4165550101 Dana\n".toByteArray())
            it.getInputStream().bufferedReader().readLine()
        }
        // Ringer.playingUri should be the line's ringtoneUri while the call rings and null once it
        // is answered and active.
        waitUntil(timeoutMillis = 5000) { Ringer.playingUri == "builtin:pulse" }
        state.answer()
        waitUntil(timeoutMillis = 5000) { Ringer.playingUri == null && state.activeCallId != null }
    }

    @Test
    fun aNetworkAlertsToastOpensTheNetworkTab() = runDesktopComposeUiTest(1000, 800) {
        Platform.nowMillis = { System.currentTimeMillis() }
        splashDone = true
        val dir = Files.createTempDirectory("alert-toast").toFile()
        val state = AppState(ConfigStore(dir), CallLogStore(dir), ContactStore(dir), netTransport = JvmNetPortalTransport("test", "desktop"), netStore = JvmNetPortalStore(dir))
        setContent { App(state) }
        // The toast carries NETWORK_ALERT_TOAST; opening it should bring up the network tab, found
        // here by its pairing text.
        openToast(state, MessageToast.Toast(1, "Network — something is down", "Front desk AP is down", false, NETWORK_ALERT_TOAST, 8))
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("Pair with your network portal").fetchSemanticsNodes().isNotEmpty() }
    }
}
