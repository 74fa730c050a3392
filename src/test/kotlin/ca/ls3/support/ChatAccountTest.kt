/*
 * Runs four ordered tests over one signed-in AppState that all of them share. PER_CLASS lets
 * @BeforeAll and @AfterAll be instance methods, and OrderAnnotation runs the tests in @Order
 * sequence. signIn points user.home at a temp directory, starts the homeserver and portal services
 * and SupportChat, then signs in through the portal. stop closes the client, cancels the scope,
 * stops the server and deletes the directory. Later tests build on the account that earlier ones
 * left, and the last test signs out and signs in as another user.
 */
package ca.ls3.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import ca.ls3.softphone.core.VpnTunnel
import ca.ls3.softphone.desktop.SupportChat
import ca.ls3.softphone.ui.SetPage
import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.UserId
import io.ktor.server.engine.EmbeddedServer
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import stubs.SupportServers

/**
 * The chat's settings pages, the Bridge, direct chats and sign-out, with the desktop host's hooks
 * (SupportChat) in place, signed in once as Alice to the stand-in portal and homeserver.
 */
@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ChatAccountTest {
    private lateinit var dir: File
    private lateinit var servers: SupportServers
    private lateinit var server: EmbeddedServer<*, *>
    private lateinit var state: AppState
    /**
     * SupervisorJob keeps one failed child from cancelling the rest. The scope is cancelled only
     * in stop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @BeforeAll
    fun signIn() = runBlocking {
        dir = Files.createTempDirectory("account").toFile()
        // Set before anything reads the home directory, so files the program keeps there land in
        // the temp folder that stop deletes.
        System.setProperty("user.home", dir.path)
        startSupportStandIns(dir).let { (s, srv) -> servers = s; server = srv }
        SupportChat.start()
        state = AppState(scope)
        // null means success. Any returned text is the error message, which the assertion then
        // shows.
        assertNull(withTimeout(120_000) { state.portalSignIn("alice@northwind.example", "alice-pass") })
    }

    @AfterAll
    fun stop() {
        // client may be null if sign-in never finished. It is closed before the scope is
        // cancelled.
        runBlocking { state.client?.closeSuspending() }
        scope.cancel()
        server.stop(0, 0)
        dir.deleteRecursively()
    }

    /**
     * Polls every 50 ms and throws TimeoutCancellationException after two minutes.
     */
    private suspend fun until(done: () -> Boolean) = withTimeout(120_000) { while (!done()) delay(50) }

    @Test
    @Order(1)
    fun chatAndCalendarPagesShowTheirParts() = runComposeUiTest {
        // page is Compose state, so setting it below recomposes the settings to show the other
        // page.
        var page by mutableStateOf(SetPage.Chat)
        setContent { ChatSettings(state, page.name.lowercase(), true) {} }
        onNodeWithText("No pop-ups").assertExists()
        onNodeWithText("Message keys").assertExists()
        // "10 min" belongs only to the calendar page, and "No pop-ups" only to the chat page.
        onNodeWithText("10 min").assertDoesNotExist()
        page = SetPage.Calendar
        onNodeWithText("10 min").assertExists()
        onNodeWithText("No pop-ups").assertDoesNotExist()
    }

    @Test
    @Order(2)
    fun aSetUpCodeEnrolsAndAWrongOneIsRefused() = runComposeUiTest {
        // Waits until the tunnel state has loaded, then forgets any enrolment so that both codes
        // are tried from scratch.
        waitUntil(timeoutMillis = 60_000) { VpnTunnel.state != null }
        runBlocking { VpnTunnel.forget() }
        setContent { ChatSettings(state, SetPage.Chat.name.lowercase(), true) {} }
        onNodeWithContentDescription("Set-up code").performTextInput("BRIDGE-0000")
        onNodeWithText("Set up").performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("The code did not work: That code is not valid.")).fetchSemanticsNodes().isNotEmpty() }
        // A refused code leaves secureState null. After the accepted code it reads "off", which
        // matches the Bridge being set up but not running.
        assertNull(ca.ls3.softphone.ui.Platform.secureState())
        onNodeWithContentDescription("Set-up code").performTextReplacement("BRIDGE-2468")
        onNodeWithText("Set up").performClick()
        waitUntil(timeoutMillis = 30_000) { ca.ls3.softphone.ui.Platform.secureState() == "off" }
        onNodeWithText("The Bridge is set up, but not running", substring = true).assertExists()
    }

    @Test
    @Order(3)
    fun messageTwiceFromThePersonMenuLeavesOneDm() = runBlocking {
        val bob = UserId(servers.home.uid("bob"))
        // The same person is asked for twice. The second request must reuse the existing direct
        // room rather than create another.
        state.menuChoice(bob, "message")
        until { !state.busy && state.privates?.channels?.any { it.peer == bob } == true }
        // The room count is taken after the first chat exists, so any increase could only come
        // from the second request.
        val rooms = servers.home.rooms.size
        state.menuChoice(bob, "message")
        until { !state.busy }
        assertEquals(rooms, servers.home.rooms.size)
        // Leaving a room that does not exist must raise an error.
        assertFails { leaveDm(state.client!!, RoomId("!gone:localhost")) }
        // After the second request, the open channel is the existing direct chat.
        assertEquals(state.privates?.channels?.first { it.peer == bob }?.roomId, state.openChannel)
    }

    @Test
    @Order(4)
    fun signOutLeavesNoGroupOfTheLastAccount() = runBlocking {
        // Waits until the group appears before signing out, so its later absence shows it was
        // cleared.
        until { state.groups.mine.values.any { it.name == "Book club" } }
        // join waits for the whole sign-out to finish before the checks.
        state.signOut().join()
        assertTrue(state.groups.mine.isEmpty())
        assertNull(VpnTunnel.state)
        // A second user signs in. Once that account's companies load, the previous account's group
        // must not reappear.
        assertNull(state.portalSignIn("bob@northwind.example", "bob-pass"))
        until { state.groups.companies.isNotEmpty() }
        assertTrue(state.groups.mine.values.none { it.name == "Book club" })
    }
}
