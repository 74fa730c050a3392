/*
 * Runs the support chat's sign-in paths and an end-to-end encrypted direct chat against homeserver
 * and portal services on loopback, with each test inside withServers. withServers starts the
 * services, installs the JVM platform and desktop host, and wipes and recreates one fixed chat
 * data directory. It then runs the test under a 150 s limit and always closes the session client
 * and stops the server afterwards. The first test covers activation by link and e-mail code,
 * restore after a restart, sign-out and portal sign-in. The second drives one side through
 * AppState and the other through a separate Trixnity client signed in by password.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.CryptoDriverModule
import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.MediaStoreModule
import de.connect2x.trixnity.client.RepositoriesModule
import de.connect2x.trixnity.client.create
import de.connect2x.trixnity.client.cryptodriver.vodozemac.vodozemac
import de.connect2x.trixnity.client.media
import de.connect2x.trixnity.client.media.inMemory
import de.connect2x.trixnity.client.room
import de.connect2x.trixnity.client.room.message.file
import de.connect2x.trixnity.client.room.message.text
import de.connect2x.trixnity.client.store.TimelineEvent
import de.connect2x.trixnity.client.store.membership
import de.connect2x.trixnity.client.store.repository.inMemory
import de.connect2x.trixnity.clientserverapi.client.MatrixClientAuthProviderData
import de.connect2x.trixnity.clientserverapi.client.classicLoginWithPassword
import de.connect2x.trixnity.clientserverapi.model.authentication.IdentifierType
import de.connect2x.trixnity.core.model.UserId
import de.connect2x.trixnity.core.model.events.RedactedEventContent
import de.connect2x.trixnity.core.model.events.m.ReactionEventContent
import de.connect2x.trixnity.core.model.events.m.RelatesTo
import de.connect2x.trixnity.core.model.events.m.room.Membership
import de.connect2x.trixnity.core.model.events.m.room.RoomMessageEventContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.SupportServers
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/**
 * The support chat against the homeserver and portal replacements on loopback. Its users are in no
 * company, so the session's group-kind cache stays unread here.
 */
class SupportChatServerTest {
    private fun withServers(test: suspend CoroutineScope.(SupportServers) -> Unit) = runBlocking {
        val dir = Files.createTempDirectory("support").toFile()
        val (servers, server) = startSupportStandIns(dir)
        // One store path for every test: the exposed store keeps the first database it opens as its default.
        Platform.dataDir = File("target/support-chat").absolutePath
        installJvmPlatform()
        DesktopHost.install("Test")
        // The program's own wipe, so a store an earlier test left open is shut down before its files go.
        Platform.wipeChatData()
        // Then the directory is emptied and made again, so every test starts with no chat data.
        File(Platform.dataDir).apply { deleteRecursively(); mkdirs() }
        try {
            // coroutineScope waits for every child the test starts, such as the async in bobSees,
            // before returning.
            withTimeout(150_000) { coroutineScope { test(servers) } }
        } finally {
            // finally runs on failure and timeout too, so no client or server outlives a failed
            // test.
            Session.client?.closeSuspending()
            server.stop(0, 0)
            dir.deleteRecursively()
        }
    }

    /**
     * Each call gets its own scope. A SupervisorJob keeps one failed child from cancelling the
     * others.
     */
    private fun appState() = AppState(CoroutineScope(SupervisorJob() + Dispatchers.Default))
    /**
     * Has no limit of its own; the 150 s timeout in withServers ends a wait that never succeeds.
     */
    private suspend fun until(done: () -> Boolean) { while (!done()) delay(50) }

    @Test
    fun activateRestoreSignInAndSignOut() = withServers { servers ->
        val state = appState().apply { start() }
        until { state.phase == Phase.SignedOut }
        // Activation by link. The state then either asks for an e-mail code or reports an error.
        state.openLink("ls3support:dfxk 29qm")
        until { state.emailStep != null || state.connectError != null }
        assertNull(state.connectError)
        // The code is the first six digits found in the text of the last mail the portal sent.
        val code = servers.portal.mail.last().second.filter(Char::isDigit).take(6)
        // A code that always differs from the real one, so it must be refused and leave the state
        // signed out.
        state.confirmEmailCode(if (code == "000000") "111111" else "000000")
        until { state.connectError != null }
        assertEquals(Phase.SignedOut, state.phase)
        state.confirmEmailCode(code)
        until { state.phase == Phase.SignedIn }
        assertEquals("@dana:localhost", state.userId)

        // Closing the client and cancelling the scope acts as a restart. The new state must
        // restore the session from disk.
        Session.client!!.closeSuspending()
        state.scope.cancel()
        val again = appState().apply { start() }
        until { again.phase != Phase.Loading }
        assertEquals("@dana:localhost", again.userId)
        again.signOut().join()
        assertEquals(Phase.SignedOut, again.phase)
        // Signing out removes the stored chat data.
        assertEquals(false, Platform.hasChatData())

        assertEquals("The e-mail or password is not right.", again.portalSignIn("erin@customer.example", "wrong"))
        // The e-mail differs from the account's only in case and a trailing space, and is still
        // accepted.
        assertNull(again.portalSignIn("Erin@Customer.example ", "erin-pass"))
        assertEquals(Phase.SignedIn, again.phase)
        // This account's profile carries only the chat feature.
        assertEquals(setOf("chat"), again.appProfile?.features)
        again.signOut().join()
    }

    @Test
    fun encryptedDirectChatWithEditsReactionsRedactionAndFile() = withServers { _ ->
        val erin = appState()
        assertNull(erin.portalSignIn("erin@customer.example", "erin-pass"))
        // A second client, separate from the program's Session, signs in as the other user with
        // in-memory stores and the vodozemac crypto driver.
        val bob = MatrixClient.create(RepositoriesModule.inMemory(), MediaStoreModule.inMemory(), CryptoDriverModule.vodozemac(),
            MatrixClientAuthProviderData.classicLoginWithPassword(Session.baseUrl, IdentifierType.User("bob"), "bob-pass").getOrThrow()).getOrThrow()
        bob.startSync()
        // UNDISPATCHED starts collecting at once, before the event is sent. Because
        // getTimelineEventsFromNowOn only yields later events, an early arrival is not missed.
        suspend fun bobSees(f: (TimelineEvent) -> Boolean) = async(start = CoroutineStart.UNDISPATCHED) { bob.room.getTimelineEventsFromNowOn().first(f) }

        erin.startDm(AppState.Person(UserId("@bob:localhost"), "Bob Chen"))
        until { erin.openChannel != null }
        val room = erin.openChannel!!
        // Waits until the other client sees the invite before joining.
        bob.room.getById(room).filterNotNull().first { it.membership == Membership.INVITE }
        bob.api.room.joinRoom(room).getOrThrow()
        // Two members in the program's state means both sides are in the room before any message
        // goes out.
        until { erin.members.size == 2 }

        val hello = bobSees { (it.content?.getOrNull() as? RoomMessageEventContent.TextBased.Text)?.body == "hello" }
        erin.sendText("hello")
        // The id the other side received is the same id the program's message list uses, compared
        // as full text.
        val helloId = hello.await().event.id
        bob.room.sendMessage(room) { text("hi Erin") }
        until { erin.messages.any { it.text == "hi Erin" && !it.problem } }

        val mine = erin.messages.first { it.id == helloId.full }
        val c = erin.client!!
        val edit = bobSees { ((it.content?.getOrNull() as? RoomMessageEventContent)?.relatesTo as? RelatesTo.Replace)?.eventId == helloId }
        // The edit must reach the other side as a Replace relation pointing to the first message's
        // id.
        c.room.sendMessage(room) { sendEdit("hello again", mine) }
        edit.await()
        val react = bobSees { (it.content?.getOrNull() as? ReactionEventContent)?.relatesTo?.key == "👍" }
        c.room.sendMessage(room) { reactTo(mine, "👍") }
        react.await()
        // The redaction is confirmed when the other client's copy of the event turns into redacted
        // content.
        c.redactTo(room, helloId).getOrThrow()
        bob.room.getTimelineEvent(room, helloId).filterNotNull().first { it.event.content is RedactedEventContent }

        // size 13 is the byte length of "meeting notes".
        bob.room.sendMessage(room) { file("notes.txt", flowOf("meeting notes".encodeToByteArray()), fileName = "notes.txt", size = 13) }
        until { erin.messages.any { it.attachment != null } }
        val got = erin.mediaBytes(c, erin.messages.first { it.attachment != null }.attachment!!)
        assertEquals("meeting notes", got.decodeToString())
        // A non-null file field on the attachment marks the upload as encrypted media.
        assertNotNull(erin.messages.first { it.attachment != null }.attachment?.file, "sent encrypted")
        bob.closeSuspending()
    }
}
