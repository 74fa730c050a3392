package ca.ls3.softphone.core

import io.ktor.server.engine.EmbeddedServer
import java.io.File
import java.net.ServerSocket
import java.time.LocalDate
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import stubs.StubServers
import stubs.pbxService

/** The PBX clients over HTTPS against the PBX stand-in, started on a free loopback port. */
class PbxClientsTest {
    private val data = File("stubs/data")
    private lateinit var server: EmbeddedServer<*, *>
    private lateinit var base: String
    private val http = JvmChatTransport()
    private val me = "101:tobias-101"

    @BeforeTest
    fun start() {
        StubServers.trustIn(data)
        server = StubServers.start(data, listOf(pbxService(data, 0))).single()
        base = "https://localhost:${StubServers.portOf(server)}"
    }

    @AfterTest
    fun stop() = server.stop(0, 0)

    private fun status(block: () -> Unit) = assertFailsWith<ChatHttpError> { block() }.status

    @Test
    fun readsOwnTasksListsAndPeople() {
        val c = TaskClient(http, base, me)
        val own = c.mine()
        assertEquals(2, own.api)
        assertEquals(LocalDate.now().toString(), own.today)
        assertEquals("Sales", own.objectiveLabel)
        assertEquals(listOf(1, 2, 3, 4), own.tasks.map { it.id })
        assertEquals(listOf(4), givenToMe(own.tasks.map { TaskRow("Fiberlinx", "localhost", it) }).map { it.task.id })
        val lists = c.lists()
        assertEquals("Fiberlinx", lists.company?.name)
        assertEquals(listOf(NamedList(11, "Install crew", 6), NamedList(12, "Sales", 2)), lists.lists)
        assertEquals(4 to 1, lists.mine to lists.given)
        val crew = c.list(11).tasks
        assertEquals(6, crew.size)
        assertTrue(crew.single { it.id == 6 }.let { !it.mine && it.given && it.person?.name == "Dana Hill" })
        assertEquals(TaskPerson(6, "Tobias", 4, "tobias@fiberlinx.example"), c.people().single { it.id == 6 })
        // A line with no person, a wrong password, and a port nobody answers on.
        assertEquals(401, status { TaskClient(http, base, "200:desk-200").mine() })
        assertEquals(401, status { TaskClient(http, base, "101:nope").lists() })
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(0, status { TaskClient(http, "https://localhost:$closed", me).mine() })
    }

    @Test
    fun writesTasksAndLists() {
        val c = TaskClient(http, base, me)
        val today = c.mine().today!!
        c.add("Call the county", "About the permit", nextDay(today), 12)
        val added = c.mine().tasks.single { it.title == "Call the county" }
        assertEquals(Triple("Sales", nextDay(today), "About the permit"), Triple(added.listName, added.dueOn, added.notes))
        c.edit(added.id, "Call the county office", null, null, 11)
        assertEquals("Install crew", c.mine().tasks.single { it.id == added.id }.listName)
        c.done(added.id)
        assertTrue(c.mine().tasks.none { it.id == added.id })
        c.done(added.id, false)
        assertTrue(c.mine().tasks.any { it.id == added.id })
        // Two are pinned for today: a third fits, a fourth is refused.
        c.pin(3, true)
        assertEquals(today to 3, c.mine().tasks.single { it.id == 3 }.let { it.pinnedOn to it.pinOrder })
        val full = assertFailsWith<ChatHttpError> { c.pin(added.id, true) }
        assertEquals(422, full.status)
        assertEquals("Today is full — take one off first", serverReason(full))
        c.snooze(4, nextDay(today))
        c.give(3, 1)
        c.delete(1)
        assertEquals(listOf(2, added.id), c.mine().tasks.map { it.id })
        val gone = c.list(11).tasks
        assertTrue(gone.single { it.id == 3 }.let { it.given && it.person?.name == "Dana Hill" && it.pinnedOn == null })
        assertTrue(gone.none { it.id == 1 || it.id == 4 })
        assertEquals(NamedList(13, "Warranty", 0), c.createList("Warranty"))
        assertEquals("There is already a list called that", serverReason(assertFailsWith<ChatHttpError> { c.createList("warranty") }))
    }

    @Test
    fun boardDoNotDisturbAndOutcome() {
        val board = DashboardClient(http, base, me)
        val b = board.board()!!.blocks
        assertEquals(2, b.stats.waiting)
        assertEquals(listOf("1760960001.5", "1760958001.2", "1760956001.3"), b.missed!!.map { it.uniqueid })
        board.ack("1760960001.5")
        assertEquals(2, board.board()!!.blocks.missed!!.size)
        assertEquals(404, status { board.ack("nope") })
        val issues = board.issues("week", "Internet down")
        assertEquals(IssueReason("Internet down", 4, 0.0, true), issues.reasons.first())
        assertEquals(4, issues.calls.size)
        assertEquals(listOf(true, false, true), board.callers("week", "4165550182").calls.map { it.reached })

        val dnd = DndClient(http, base, me)
        assertEquals(DndState(set = true, everywhere = false), dnd.current())
        assertTrue(dnd.setAll(true))
        assertTrue(dnd.all())
        assertEquals(false, DndClient(http, base, "102:dana-102").all())

        val outcome = CallOutcomeClient(http, base, me)
        val now = System.currentTimeMillis() / 1000
        assertEquals("Shannon", outcome.outcome("(905) 555-0148", now - 18 * 60 + 30).answeredBy)
        assertNull(outcome.outcome("6475550111", now - 9 * 60 + 50).answeredBy)
    }
}
