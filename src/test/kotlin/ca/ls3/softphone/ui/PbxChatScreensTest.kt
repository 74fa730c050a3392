/*
 * Runs App as extension 101 against a PBX service and a chat service that chat() starts fresh for
 * each test. chat() saves one Fiberlinx account and builds AppState with a transport that
 * redirects fixed localhost URLs to the two servers' real ports. It shuts the chat state and both
 * servers down in finally. The tests drive the team board, Do Not Disturb and chat screens by
 * tapping, then confirm results in AppState's chat state or directly with DashboardClient,
 * DndClient or raw requests through the unwrapped transport.
 */
package ca.ls3.softphone.ui

import androidx.compose.material3.Text
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runDesktopComposeUiTest
import ca.ls3.softphone.core.CallLogStore
import ca.ls3.softphone.core.ChatTransport
import ca.ls3.softphone.core.ConfigStore
import ca.ls3.softphone.core.ContactStore
import ca.ls3.softphone.core.DashboardClient
import ca.ls3.softphone.core.DndClient
import ca.ls3.softphone.core.JvmChatSessionStore
import ca.ls3.softphone.core.JvmChatTransport
import ca.ls3.softphone.core.StoredAccount
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.StubServers
import stubs.pbxChat
import stubs.pbxService
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

/** The team board and the PBX team chat's own controls through App, as line 101, on the PBX and chat stand-ins. */
@OptIn(ExperimentalTestApi::class)
class PbxChatScreensTest {
    private val data = File("stubs/data").also { StubServers.trustIn(it) }
    private val dir = Files.createTempDirectory("pbx-chat-ui").toFile()
    /**
     * loopback wraps this transport for App, and tests use it directly to talk to the servers
     * without any redirection.
     */
    private val real = JvmChatTransport()

    init {
        Platform.nowMillis = { System.currentTimeMillis() }
        splashDone = true
    }

    // The chats list's "Today:" line comes in late and moves the rows below it, so the tests wait for it before a tap there.

    /** App as line 101 against fresh stand-ins; [pbx] and [chatPort] are their ports, [loopback] reaches both. */
    private fun chat(block: ComposeUiTest.(state: AppState, pbx: Int, chatPort: Int, loopback: ChatTransport) -> Unit) = runDesktopComposeUiTest(1000, 800) {
        // The services are listed PBX first, then chat, which is the order the destructuring below
        // relies on.
        val servers = StubServers.start(data, listOf(pbxService(data, 0), pbxChat(data, 0)))
        val (pbx, chatPort) = servers.map { StubServers.portOf(it) }
        val loopback = object : ChatTransport {
            override fun request(method: String, url: String, body: String?, token: String?, timeoutMs: Int) = real.request(
                method, url.replace("https://localhost:8099/", "https://localhost:$chatPort/").replace("https://localhost/", "https://localhost:$pbx/"),
                body, token, timeoutMs,
            )
        }
        val cfg = ConfigStore(dir).apply { save(listOf(StoredAccount("Fiberlinx", "localhost", 5060, "101", "tobias-101"))) }
        val state = AppState(cfg, CallLogStore(dir), ContactStore(dir), loopback, JvmChatSessionStore(dir))
        try {
            setContent { App(state) }
            block(state, pbx, chatPort, loopback)
        } finally {
            // chat can be null, so a test that fails before the chat state exists still reaches
            // the server shutdown.
            state.chat?.stop()
            servers.forEach { it.stop(0, 0) }
        }
    }

    @Test
    fun teamBoardAcknowledgesAndDndGoesToEveryDevice() = chat { state, pbx, _, loopback ->
        shows("Jordan Smith")
        tap("Acknowledge")
        shows("Call acknowledged.")
        val board = DashboardClient(real, "https://localhost:$pbx", "101:tobias-101")
        assertEquals(listOf("1760958001.2", "1760956001.3"), board.board()!!.blocks.missed!!.map { it.uniqueid })

        tap("Settings")
        tap("Do Not Disturb")
        tap("Every device")
        // Waits for both the app's flag and the PBX's own answer. runCatching turns a failed
        // request into false, which keeps the poll going.
        until { state.dndEverywhere["Fiberlinx"] == true && runCatching { DndClient(real, "https://localhost:$pbx", "101:tobias-101").all() }.getOrDefault(false) }
        shows("On every device")
        // The PBX holds it, so a fresh start reads it back; turning it off here turns it off there.
        val again = AppState(ConfigStore(dir), CallLogStore(dir), ContactStore(dir), loopback).apply { refreshDndEverywhere() }
        until { again.dndEverywhere["Fiberlinx"] == true }
        tap("Do Not Disturb")
        // Turning DND off must clear both the app's flag and the PBX's setting.
        until { state.dndEverywhere["Fiberlinx"] == false && !DndClient(real, "https://localhost:$pbx", "101:tobias-101").all() }
    }

    @Test
    fun theTeamChatOpensFromTheChatsTabWhileTheSupportChatIsHostedAndSends() = chat { state, _, _, _ ->
        Platform.supportChat = { Text("Support chat here") }
        try {
            tap("Chats")
            shows("Support chat here")
            tap("Team")
            shows("Today:")
            tap("Install crew")
            type("Message", "Gosfield done")
            tap("Send")
            until { state.chat!!.messages("crew").any { it.body == "Gosfield done" && it.id.isNotBlank() } }
            shows("Gosfield done")
        } finally {
            Platform.supportChat = null
        }
    }

    @Test
    fun createsAGroupWithAMemberAndSendsInIt() = chat { state, _, _, _ ->
        tap("Chats")
        shows("Install crew")
        shows("Today:")
        tap("New chat")
        type("Group name", "Van bookings")
        tap("Dana Hill")
        tap("Create group")
        // Waits until the open conversation carries the new title, then takes it, so that its id
        // and members can be checked.
        val group = state.chat!!.let { c -> until { c.open()?.title == "Van bookings" }; c.open()!! }
        assertEquals(listOf("101", "102"), group.members)
        type("Message", "Who has the van Friday?")
        tap("Send")
        until { state.chat!!.messages(group.id).any { it.body == "Who has the van Friday?" && it.id.isNotBlank() } }
    }

    @Test
    fun approvesARequestToJoin(): Unit = chat { state, _, chatPort, _ ->
        val base = "https://localhost:$chatPort/api/chat"
        // Logs in as 103 with a raw request to the chat service to get a session token, outside
        // the app.
        val leslie = Json.parseToJsonElement(real.request("POST", "$base/session", """{"extension":"103","password":"leslie-103"}""", null, 5000))
            .jsonObject.getValue("token").jsonPrimitive.content
        // This join request, made under 103's token, is what the app's Details view should list.
        real.request("POST", "$base/join", """{"code":"crew42"}""", leslie, 5000)
        tap("Chats")
        shows("Today:")
        tap("Install crew")
        tap("Details")
        shows("Leslie Porter asks to join")
        tap("Let in")
        until { state.chat!!.conversation("crew")?.members?.contains("103") == true }
        // Letting the request in must also clear the pending count.
        assertEquals(0, state.chat!!.conversation("crew")!!.pendingRequests)
    }

    @Test
    fun mutesAndPinsAConversation() = chat { state, _, _, _ ->
        tap("Chats")
        shows("Today:")
        tap("Install crew")
        tap("Details")
        tap("Mute")
        tap("Pin")
        until { state.chat!!.conversation("crew")?.let { it.muted && it.pinned } == true }
        // Once pinned, the row's title is shown with a pin in front, and the mute button switches
        // to Unmute.
        shows("📌 Install crew")
        shows("Unmute")
    }
}
