/*
 * Tests ChatState end to end against a chat service that StubServers starts on loopback. Two or
 * more ChatState instances log in as different extensions, so each test can watch one line's
 * action arrive at the other. Every state is built through line(), which registers it for teardown
 * and syncs one account onto the server's port. Calls on a state go through ui() on the Main
 * dispatcher, and asynchronous results are polled with until(). start() must run first because
 * port is only known once the server is up, and stop() stops every state before the server.
 */
package ca.ls3.softphone.ui

import ca.ls3.softphone.core.ChatSessionStore
import ca.ls3.softphone.core.ChatTransport
import ca.ls3.softphone.core.DayCalls
import ca.ls3.softphone.core.JvmChatSessionStore
import ca.ls3.softphone.core.JvmChatTransport
import ca.ls3.softphone.core.StoredAccount
import io.ktor.server.engine.EmbeddedServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import stubs.StubServers
import stubs.pbxChat
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.fail

/** Team chat through ChatState, two lines at once, against the stand-in chat service on loopback. */
class ChatStateTest {
    private val data = File("stubs/data")
    private lateinit var server: EmbeddedServer<*, *>
    private var port = 0
    /**
     * Holds every ChatState made by line(), so that stop() can stop each of them after the test.
     */
    private val states = mutableListOf<ChatState>()

    @BeforeTest
    fun start() {
        StubServers.trustIn(data)
        // single() fails the setup unless exactly one server comes back for the one service asked
        // for.
        server = StubServers.start(data, listOf(pbxChat(data, 0))).single()
        port = StubServers.portOf(server)
    }

    @AfterTest
    fun stop() {
        // States are stopped on the Main dispatcher, like every other call on them, and this
        // happens before the server is stopped.
        ui { states.forEach { it.stop() } }
        server.stop(0, 500)
    }

    /**
     * Each line gets its own temporary session store by default, so no two lines share saved
     * sessions, and a clock that reads real time. Callers can pass in a transport and store to
     * change how requests are sent or what is saved.
     */
    private fun line(
        ext: String, password: String, transport: ChatTransport = JvmChatTransport(),
        store: ChatSessionStore = JvmChatSessionStore(Files.createTempDirectory("chat").toFile()),
    ) = ChatState(transport, store) { System.currentTimeMillis() }.also {
        states += it
        ui { it.syncAccounts(listOf(StoredAccount("Fiberlinx", "localhost", 5060, ext, password)), port) }
    }

    /**
     * Blocks the test thread until f has run on Dispatchers.Main, so ChatState is only touched
     * from that dispatcher.
     */
    private fun <T> ui(f: () -> T): T = runBlocking(Dispatchers.Main) { f() }

    private fun <T : Any> until(what: String, f: () -> T?): T {
        // Polls up to 150 times with a 100 ms sleep between tries, about 15 s in all. A non-null
        // result returns from until at once through the lambda's non-local return; if none ever
        // comes, the test fails and names what.
        repeat(150) { ui(f)?.let { return it }; Thread.sleep(100) }
        fail("no $what")
    }

    @Test
    fun twoLinesExchangeEditAndReact() {
        val a = line("101", "tobias-101")
        val b = line("102", "dana-102")
        // 101 must see 102 as available before it starts the direct chat.
        until("presence") { a.personFor("102")?.takeIf { it.presence == "available" } }
        ui { a.startDirect("102") }
        val id = until("direct chat") { a.openId }
        // send gets the draft's text read back, and the assertion after it checks that sending
        // empties the draft.
        ui { a.setDraft(id, "Hi Dana"); a.send(a.draft(id)) }
        assertEquals("", ui { a.draft(id) })
        val hers = until("message at 102") { b.messages(id).firstOrNull { it.body == "Hi Dana" } }
        until("unread at 102") { b.conversation(id)?.takeIf { it.unread == 1 && it.displayName() == "Tobias" } }
        ui { b.openConversation(id); b.send("Hello Tobias") }
        // The reply must arrive with an empty state, unlike the "failed" state that the retry test
        // waits for.
        until("reply at 101") { a.messages(id).firstOrNull { it.body == "Hello Tobias" && it.state == "" } }

        // Waits until 101's own copy of the message has a non-blank id before editing it.
        val mine = until("own copy") { a.messages(id).firstOrNull { it.body == "Hi Dana" && it.id.isNotBlank() } }
        ui { a.edit(mine, "Hi Dana!") }
        until("edit at 102") { b.messages(id).firstOrNull { it.body == "Hi Dana!" && it.wasEdited } }
        ui { b.react(hers, "👍") }
        until("reaction at 101") { a.messages(id).firstOrNull { it.reactions["👍"] == listOf("102") } }
        // 102 tries to edit a message that 101 wrote; the refusal comes back through editProblem,
        // not as an exception.
        ui { b.edit(hers, "changed") }
        assertEquals("Only your own messages can be edited.", until("refusal") { b.editProblem })

        ui { a.refreshToday() }
        assertEquals(DayCalls(4, 3, 1, 0), until("today") { a.today("Fiberlinx") })
    }

    @Test
    fun anotherCompanysFullListLeavesTheOpenChatOpen() {
        val a = line("101", "tobias-101")
        // Syncs a second company, Eastvale, onto 101 using 102's credentials, so a's Eastvale list
        // follows whatever 102 does.
        ui { a.syncAccounts(listOf(StoredAccount("Fiberlinx", "localhost", 5060, "101", "tobias-101"), StoredAccount("Eastvale", "localhost", 5060, "102", "dana-102")), port) }
        val b = line("102", "dana-102")
        until("the crew group") { a.conversation("crew") }
        ui { a.startDirect("103") }
        val id = until("direct chat") { a.openId }
        ui { b.createGroup("Spare", emptyList()) }
        // Waits until b's newly opened group also shows up in a's Eastvale list, which ties the
        // two views together.
        val spare = until("group at Eastvale") { b.openId?.takeIf { g -> a.conversations("Eastvale").any { it.id == g } } }
        ui { b.leaveGroup(spare) }
        // takeIf { it } turns false into null, so until keeps polling until the group is gone.
        until("Eastvale's full list") { a.conversations("Eastvale").none { it.id == spare }.takeIf { it } }
        // Replacing the Eastvale list must leave a's open Fiberlinx direct chat as it was.
        assertEquals(id, ui { a.openId })
    }

    @Test
    fun aSendToAClosedPortIsKeptAndRetried() {
        // Binds an ephemeral port and releases it at once, so a URL using it finds nothing
        // listening.
        val closed = ServerSocket(0).use { it.localPort }
        var down = false
        val real = JvmChatTransport()
        // While down is true, only URLs that carry the stub's port are redirected to the closed
        // port; all other calls pass through to the real transport.
        val flaky = object : ChatTransport {
            override fun request(method: String, url: String, body: String?, token: String?, timeoutMs: Int) =
                real.request(method, if (down) url.replace(":$port/", ":$closed/") else url, body, token, timeoutMs)
        }
        val store = JvmChatSessionStore(Files.createTempDirectory("chat").toFile())
        // The key is the base URL joined to the extension. Saving "stale" under it first lets the
        // test check that logging in replaces the saved session.
        val key = "https://localhost:$port|101"
        store.save(key, "stale")
        val a = line("101", "tobias-101", flaky, store)
        until("the crew group") { a.conversation("crew") }
        assertNotEquals("stale", store.load(key))

        ui { a.openConversation("crew") }
        down = true
        ui { a.send("Running late") }
        val failed = until("failed row") { a.messages("crew").firstOrNull { it.state == "failed" } }
        down = false
        ui { a.retry(failed) }
        // singleOrNull makes sure the retry left one row for the message, not a failed copy next
        // to a sent one.
        until("sent row") { a.messages("crew").singleOrNull { it.body == "Running late" }?.takeIf { it.id.isNotBlank() && it.state == "" } }
    }

    @Test
    fun aGroupIsMadeRenamedJoinedByCodeAndLeft() {
        val a = line("101", "tobias-101")
        val b = line("102", "dana-102")
        ui { a.createGroup("Night shift", listOf("103")) }
        val id = until("new group") { a.openId }
        ui { a.renameGroup(id, "Late shift"); a.setGuestsAllowed(id, true) }
        val group = until("renamed") { a.conversation(id)?.takeIf { it.title == "Late shift" && it.guestsAllowed } }

        // 102 asks to join by the group's code, which leaves a pending request for 101 to decide.
        ui { b.join(group.code) }
        assertEquals("Asked to join Late shift at Fiberlinx. It will appear here once they let you in.", until("asked") { b.joinMessage })
        until("pending") { a.pending().takeIf { it == 1 } }
        ui { a.refreshJoinRequests(id) }
        val ask = until("request") { a.joinRequests(id).singleOrNull() }
        assertEquals("102", ask.extension)
        ui { a.decideJoin(id, ask.id, true) }
        until("let in") { b.conversation(id) }
        // A second join after being let in must give the already-in message, not a new request.
        ui { b.join(group.code) }
        until("already in") { b.joinMessage?.takeIf { it == "You are already in that group." } }

        ui { b.leaveGroup(id) }
        until("gone at 102") { b.conversations().none { it.id == id }.takeIf { it } }
        // After 102 leaves, the members go back to 101 and 103 and no request is left pending.
        until("out of the members") { a.conversation(id)?.takeIf { it.members == listOf("101", "103") && it.pendingRequests == 0 } }
    }
}
