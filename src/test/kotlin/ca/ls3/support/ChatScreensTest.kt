/*
 * Compose UI tests for the chat screens, run against homeserver and portal services on one HTTPS
 * server on localhost. The companion object holds one AppState, scope and server for the whole
 * class, so the session and server data carry over from test to test. Only the first test has an
 * order. signedIn signs in through the form whenever the state is signed out. Checks go both ways:
 * on screen through hasText waits, and on the server by reading the homeserver's stored room
 * events through bodies.
 */
package ca.ls3.support

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import io.ktor.http.Url
import io.ktor.server.engine.EmbeddedServer
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestMethodOrder
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import stubs.StubServers
import stubs.SupportServers

/**
 * The chat's screens as the softphone hosts them, against the homeserver and portal stand-ins. Alice
 * signs in once, through the sign-in form, in the first test; the others go on from there.
 */
@OptIn(ExperimentalTestApi::class)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ChatScreensTest {
    companion object {
        private val data = File("stubs/data")
        private lateinit var servers: SupportServers
        private lateinit var server: EmbeddedServer<*, *>
        private lateinit var dir: File
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        /**
         * Lazy, so AppState is built only on first use in start, after the base URL and data
         * directory are set.
         */
        private val state by lazy { AppState(scope) }

        @JvmStatic
        @BeforeAll
        fun start() {
            StubServers.trustIn(data)
            servers = SupportServers(data)
            server = StubServers.start(data, listOf(servers.service(0))).single()
            // Set before the state is first used, so every request goes to this server's port.
            Session.baseUrl = Url("https://localhost:${StubServers.portOf(server)}")
            dir = Files.createTempDirectory("chat").toFile()
            // Chat data goes to the temp directory that stop deletes.
            Platform.dataDir = dir.path
            installJvmPlatform()
            DesktopHost.install("Test")
            state.start()
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            scope.cancel()
            runBlocking { state.client?.closeSuspending() }
            server.stop(0, 0)
            dir.deleteRecursively()
        }
    }

    /** The chat on screen, with Alice signed in through the form if she is not yet. */
    private fun signedIn(block: ComposeUiTest.() -> Unit) = runComposeUiTest(testTimeout = 5.minutes) {
        setContent { App(state) }
        // Loading ends either signed out or already signed in from an earlier test.
        waitUntil(timeoutMillis = 60_000) { state.phase != Phase.Loading }
        if (state.phase == Phase.SignedOut) {
            onNodeWithContentDescription("E-mail").performTextInput("alice@northwind.example")
            onNodeWithContentDescription("Password").performTextInput("alice-pass")
            onNodeWithText("Sign in").performClick()
        }
        // Allows up to three minutes for sign-in and the first sync. The lists count as loaded
        // once the state holds two companies.
        waitUntil(timeoutMillis = 180_000) { state.phase == Phase.SignedIn && state.companies.size == 2 }
        block()
    }

    /**
     * Unlike the shared helper, this matches exact text, with a 60 s default limit.
     */
    private fun ComposeUiTest.shows(text: String, ms: Long = 60_000) =
        waitUntil(timeoutMillis = ms) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** The message bodies the homeserver holds for [room]. */
    private fun bodies(room: String): List<String> {
        // The server appends while this reads, so a read that collides is simply taken again.
        while (true) runCatching {
            // Copies the event list first, then keeps only m.room.message events and their body
            // text. Any exception, such as a change made while copying, starts the read again.
            return servers.home.rooms[room]?.events?.toList().orEmpty().map { it.json }
                .filter { it["type"]?.jsonPrimitive?.contentOrNull == "m.room.message" }
                .mapNotNull { it["content"]?.jsonObject?.get("body")?.jsonPrimitive?.contentOrNull }
        }
    }

    /**
     * Opens the General channel and returns its full room id, read from the state once it is set.
     */
    private fun ComposeUiTest.openGeneral(): String {
        onNodeWithText("Chats").performClick()
        shows("# General")
        onNodeWithText("# General").performClick()
        // Uses waitUntil's default limit of one second, so the channel must open within that time.
        waitUntil { state.openChannel != null }
        return state.openChannel!!.full
    }

    @Test
    @Order(1)
    fun signInAndSendAMessageInAChannel() = signedIn {
        val room = openGeneral()
        onNodeWithContentDescription("Write a message").performTextInput("Hello team, the router is back up.")
        onNodeWithContentDescription("Send").performClick()
        // Checked on the homeserver first, then on screen.
        waitUntil(timeoutMillis = 60_000) { "Hello team, the router is back up." in bodies(room) }
        shows("Hello team, the router is back up.")
    }

    @Test
    fun anEmptyMessageIsNotSent() = signedIn {
        val room = openGeneral()
        // The bodies present before the test, so only messages this test adds are compared at the
        // end.
        val before = bodies(room)
        val field = onNodeWithContentDescription("Write a message")
        // Whitespace only, including a newline.
        field.performTextInput("   \n  ")
        onNodeWithContentDescription("Send").assertIsNotEnabled()
        // Enter on blank text must not send anything either.
        field.performKeyInput { pressKey(Key.Enter) }
        field.performTextReplacement("After the blank one")
        field.performKeyInput { pressKey(Key.Enter) }
        waitUntil(timeoutMillis = 60_000) { "After the blank one" in bodies(room) }
        // Exactly one new message since the start, so the blank text was never sent.
        assertEquals(listOf("After the blank one"), bodies(room).drop(before.size))
    }

    @Test
    fun acceptADmRequest() = signedIn {
        val bob = servers.home.uid("bob")
        // Another user opens a direct room and invites the signed-in user, so a request appears in
        // the state.
        val room = servers.home.createRoom(bob, buildJsonObject {
            put("preset", "trusted_private_chat"); put("is_direct", true)
            put("invite", JsonArray(listOf(JsonPrimitive(servers.home.uid("alice")))))
        })
        waitUntil(timeoutMillis = 60_000) { state.requests.any { it.roomId.full == room } }
        // The tab label carries the count of waiting requests, here one.
        onNodeWithText("Private · 1").performClick()
        shows("Bob Chen wants to message you")
        onNodeWithText("Accept").performClick()
        // Accepting joins the room on the server; then the room opens and the request list
        // empties.
        waitUntil(timeoutMillis = 60_000) { servers.home.uid("alice") in servers.home.members(room) }
        waitUntil(timeoutMillis = 60_000) { state.openChannel?.full == room && state.requests.isEmpty() }
    }

    @Test
    fun takeOverAndSolveASupportSession() = signedIn {
        // The support tab is used only once the state allows the desk.
        waitUntil(timeoutMillis = 60_000) { state.desk.allowed }
        onNodeWithText("Support · 1").performClick()
        shows("Sam Ortiz")
        onNodeWithText("Sam Ortiz").performClick()
        onNodeWithText("Take over").performClick()
        shows("Hand back")
        // Taking over marks session 1 as staff-handled in the state.
        assertEquals("staff", state.desk.session(1)?.status)
        onNodeWithText("Details").performClick()
        shows("#1 Wi-Fi drops in the evening")
        onNodeWithText("Solve").performClick()
        shows("Solved by Alice Martin")
    }

    @Test
    fun shareAFileFromFilesIntoAChannel() = signedIn {
        val room = openGeneral()
        onNodeWithContentDescription("Share from Files").performClick()
        shows("Welcome.txt · 24 bytes · Northwind")
        onNodeWithText("Welcome.txt · 24 bytes · Northwind").performClick()
        // A shared file is sent as a message whose body starts with this text.
        waitUntil(timeoutMillis = 60_000) { bodies(room).any { it.startsWith("Shared a file: Welcome.txt") } }
        // The picker has closed, so what shows now is the card on the message.
        waitUntil(timeoutMillis = 60_000) { !state.files.picking && onAllNodes(hasText("Welcome.txt · 24 bytes · Northwind")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun addAChannelForAPersonInThePeoplePane() = signedIn {
        // The channel's room id is taken from the state before the UI changes anything.
        val field = state.companies.flatMap { it.channels }.first { it.name == "Field team" }.roomId.full
        // People may be off screen, so it is scrolled into view before the click.
        onNodeWithText("People").performScrollTo().performClick()
        shows("Carol Diaz")
        onNodeWithText("Carol Diaz").performClick()
        onNodeWithText("Field team").performClick()
        onNodeWithText("Save").performClick()
        shows("Saved Carol Diaz's channels.")
        // Saving must add the person to the channel's room on the server.
        assertTrue(servers.home.uid("carol") in servers.home.members(field))
    }
}
