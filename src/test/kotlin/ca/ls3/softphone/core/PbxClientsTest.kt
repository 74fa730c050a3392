package ca.ls3.softphone.core

import io.ktor.server.engine.EmbeddedServer
import java.io.File
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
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
    fun givenToMeAndRefusedLinesOrAnUnreachableServer() {
        val c = TaskClient(http, base, me)
        // Of the tasks mine() returns for this extension, givenToMe is expected to keep only task
        // 4.
        assertEquals(listOf(4), givenToMe(c.mine().tasks.map { TaskRow("Fiberlinx", "localhost", it) }).map { it.task.id })
        assertEquals(401, status { TaskClient(http, base, "101:nope").lists() })
        // Binding port 0 and closing the socket at once gives a port with no listener; the failed
        // connection is expected to surface as status 0.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(0, status { TaskClient(http, "https://localhost:$closed", me).mine() })
    }

    @Test
    fun editsATaskAndRefusesATakenListName() {
        val c = TaskClient(http, base, me)
        c.edit(2, "Send the renewal quote today", null, null, 11)
        assertEquals("Send the renewal quote today" to "Install crew", c.mine().tasks.single { it.id == 2 }.let { it.title to it.listName })
        // The existing list is named "Install crew", so a name that differs only in case is
        // refused, and serverReason returns the server's message.
        assertEquals("There is already a list called that", serverReason(assertFailsWith<ChatHttpError> { c.createList("install crew") }))
    }
}
