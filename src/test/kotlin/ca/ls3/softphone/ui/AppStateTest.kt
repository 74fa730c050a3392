package ca.ls3.softphone.ui

import ca.ls3.softphone.core.AppVersion
import ca.ls3.softphone.core.CallLogEntry
import ca.ls3.softphone.core.CallLogStore
import ca.ls3.softphone.core.ConfigStore
import ca.ls3.softphone.core.Contact
import ca.ls3.softphone.core.ContactStore
import ca.ls3.softphone.core.JvmChatSessionStore
import ca.ls3.softphone.core.JvmChatTransport
import ca.ls3.softphone.core.JvmNetPortalStore
import ca.ls3.softphone.core.JvmNetPortalTransport
import ca.ls3.softphone.core.StoredAccount
import ca.ls3.softphone.core.UpdateCheck
import ca.ls3.softphone.desktop.NativeLoader
import com.sun.net.httpserver.HttpServer
import io.ktor.server.engine.EmbeddedServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import stubs.StubServers
import stubs.pbxService

/** AppState built as Main.kt builds it, the engine on the PJSIP stand-in, the PBX stand-in on loopback. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AppStateTest {
    private val data = File("stubs/data")
    private lateinit var pbx: EmbeddedServer<*, *>
    private lateinit var server: String
    private lateinit var app: AppState
    private lateinit var dir: File

    /**
     * Builds an AppState on the given folder with the JVM chat and network portal transports and
     * stores; the network transport is given the running version.
     */
    private fun state(home: File = dir) = AppState(
        ConfigStore(home), CallLogStore(home), ContactStore(home),
        chatTransport = JvmChatTransport(),
        chatStore = JvmChatSessionStore(home),
        netTransport = JvmNetPortalTransport(AppVersion.value, "desktop"),
        netStore = JvmNetPortalStore(home),
    )

    private fun line(label: String, ext: String = "101", password: String = "tobias-101") =
        StoredAccount(label, server, 5060, ext, password)

    private fun await(what: String, ok: () -> Boolean) {
        val until = System.currentTimeMillis() + 8000
        while (!ok()) {
            if (System.currentTimeMillis() > until) fail("never: $what; active=${app.activeCallId} other=${app.otherCall} merged=${app.callsMerged} far=${far("status")}")
            Thread.sleep(20)
        }
    }

    private fun far(command: String): String =
        Socket(InetAddress.getLoopbackAddress(), System.getProperty("pjsua2.standin.port").toInt()).use {
            it.getOutputStream().write("$command\n".toByteArray())
            it.getInputStream().bufferedReader().readLine()
        }

    /**
     * The status reply lists calls joined by " | ", each starting with its id and a space, and
     * this takes the last entry for the given id.
     */
    private fun farCall(id: Int?) = far("status").split(" | ").last { it.startsWith("$id ") }

    /**
     * Sets the number, dials, and waits until the call is active with a start time, then returns
     * its id.
     */
    private fun dial(number: String): Int {
        app.dialNumber = number
        app.dial()
        await("call $number up") { app.activeCallId != null && app.callStartedAt > 0 }
        return app.activeCallId!!
    }

    @BeforeAll
    fun start() {
        Platform.nowMillis = { System.currentTimeMillis() }
        if (System.getProperty("pjsua2.standin.port") == null) System.setProperty("pjsua2.standin.port", "0")
        System.setProperty("pjsua2.standin.ringMs", "50")
        System.setProperty("pjsua2.standin.answerMs", "150")
        StubServers.trustIn(data)
        pbx = StubServers.start(data, listOf(pbxService(data, 0))).single()
        server = "localhost:${StubServers.portOf(pbx)}"
        dir = Files.createTempDirectory("appstate").toFile()
        // A queued call missed here that an agent picked up at the PBX 18 minutes ago.
        CallLogStore(dir).add(CallLogEntry(System.currentTimeMillis() - 18 * 60_000, "in", "", "9055550148", false, 0, "Eastvale", "Support"))
        NativeLoader.load()
        app = state()
        app.startEngine()
        assertNull(app.engineError)
    }

    @AfterAll
    fun stop() = pbx.stop(0, 0)

    @Test
    fun linesRegisterCallsGoOutAndLandInRecents() {
        app.saveAccount(line("Eastvale"))
        await("registered") { app.registration["Eastvale"] == true }
        assertEquals("200 OK", app.registrationStatus["Eastvale"])

        app.saveContact(Contact("Dana Whitfield", "+1 416-555-0101"))
        val a = dial("(416) 555-0101")
        // Dialing clears the number field, and the call's company is the line's label.
        assertEquals("" to "Eastvale", app.dialNumber to app.activeCallCompany)
        app.sendDtmf("5")
        app.toggleMute()
        app.toggleHold()
        assertTrue(app.callMuted && app.callOnHold)
        // The far end must see the local hold and the DTMF digit 5 on call a.
        await("held and dtmf at the far end") { farCall(a).let { "hold=local" in it && "dtmf=5" in it } }
        app.toggleHold()
        app.addCall()
        // addCall moves call a into the waiting slot before b is dialed.
        assertEquals(a, app.otherCall?.id)
        val b = dial("4165550133")
        app.swapCalls()
        // After the swap, a is active again and b waits, held at the far end.
        assertEquals(a to b, app.activeCallId to app.otherCall?.id)
        await("second leg held") { "hold=local" in farCall(b) }
        app.mergeCalls()
        assertTrue(app.callsMerged && !app.callOnHold)
        // Each leg hears the other, and the waiting leg takes on the active one's mute.
        await("legs hear each other") { "hold=no hears=call$b " in farCall(a) && "hold=no hears=call$a " in farCall(b) }
        app.hangup()
        await("both legs down") { app.activeCallId == null && app.otherCall == null }
        // Both legs are logged as outgoing calls.
        await("in recents") { app.callLog.count { it.direction == "out" } == 2 }
        // The log holds 4165550101, and contactName matches it to the contact saved as "+1
        // 416-555-0101".
        assertEquals("Dana Whitfield", app.contactName(app.callLog.first { it.number == "4165550101" }.number))
        // The call's end reconciles the queued call missed here with who answered it at the PBX.
        await("answered by") { app.callLog.any { it.answeredBy == "Shannon" } }
        // A fresh CallLogStore on the folder must also see the answeredBy change, so it was
        // written to disk.
        await("saved") { CallLogStore(dir).all().any { it.answeredBy == "Shannon" } }
    }

    @Test
    fun aSecondCallWhileOneRingsIsRefusedAndDndHoldsCallsOff() {
        app.saveAccount(line("Northlane", "102", "dana-102"))
        await("registered") { app.registration["Northlane"] == true }
        // far replies "ok <id>", and removing the prefix leaves the call id.
        val id = far("call Northlane 4165550182 Avery Stone").removePrefix("ok ").toInt()
        await("ringing") { app.incoming?.callId == id }
        val second = far("call Northlane 4165550199").removePrefix("ok ").toInt()
        // While the first call rings, the second ends with 486, and the first stays the incoming
        // call.
        await("busy") { "DISCONNECTED 486" in farCall(second) }
        assertEquals(id, app.incoming?.callId)
        far("hangup $id")
        await("ended") { app.incoming == null }

        app.toggleDoNotDisturb("Northlane")
        // Toggling doesn't switch DND on; it sets dndAsk to the line, and setDoNotDisturb with a
        // scope does the switching.
        assertEquals("Northlane", app.dndAsk)
        app.setDoNotDisturb("Northlane", AppState.DndScope.ThisDevice)
        assertTrue(app.isDnd("Northlane"))
        val third = far("call Northlane 4165550111").removePrefix("ok ").toInt()
        // With DND on this device, the next call is turned away with 480 and never becomes
        // incoming.
        await("refused") { "DISCONNECTED 480" in farCall(third) }
        assertNull(app.incoming)
    }

    @Test
    fun portalLinesAreAppliedAndCleared() {
        app.saveAccount(line("Desk", "200", "desk-200"))
        val portal = line("Desk", "301", "p-301")
        app.applyPortal(PortalProfile(setOf("voip"), listOf(portal), fresh = true, managed = false))
        // The plain label was taken by the user's own line, so the portal's gets its extension.
        await("portal line registered") { app.registration["Desk 301"] == true }
        assertEquals(setOf("voip"), app.features)
        // Portal lines are kept out of the accounts file; the settings key holds the lower-cased
        // server and the extension joined by "|".
        assertTrue(ConfigStore(dir).accounts().none { it.extension == "301" })
        assertEquals("${server.lowercase()}|301", ConfigStore(dir).setting(PORTAL_LINES_KEY))
        app.clearPortal()
        // clearPortal removes the portal line, the feature set and the key, and the user's own
        // Desk line stays.
        assertTrue(app.accounts.none { it.label == "Desk 301" } && app.accounts.any { it.label == "Desk" })
        assertNull(app.features)
        assertNull(ConfigStore(dir).setting(PORTAL_LINES_KEY))
    }

    @Test
    fun anUpdateIsFoundAndDownloaded() {
        val payload = ByteArray(50_000) { (it % 251).toByte() }
        // The listed md5 is the payload's real digest as lowercase hex, so this download should
        // pass its check.
        val md5 = java.security.MessageDigest.getInstance("MD5").digest(payload).joinToString("") { "%02x".format(it) }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/releases/${UpdateCheck.platform}/") { ex ->
                val body = if (ex.requestURI.path.endsWith("latest.json")) {
                    """{"version":"999.2","file":"files/b.bin","md5":"$md5","bytes":${payload.size}}""".toByteArray()
                } else payload
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        System.setProperty("ls3.updateServer", "http://127.0.0.1:${http.address.port}/releases/")
        try {
            var installed: String? = null
            app.updateDir = Files.createTempDirectory("updates").toFile().path
            // The install hook only records the downloaded file's path, which is then compared
            // byte for byte with the payload.
            app.installUpdate = { installed = it }
            app.checkForUpdate()
            await("found") { app.update?.version == "999.2" && !app.updateChecking }
            assertTrue(!app.updateCollapsed)
            app.startUpdate()
            await("installed") { installed != null }
            assertEquals(payload.toList(), File(installed!!).readBytes().toList())
            assertNull(app.updateError)
        } finally {
            System.clearProperty("ls3.updateServer")
            http.stop(0)
        }
    }

    @Test
    fun theTeamBoardWaitsWhileHiddenAndReportsAFailedAck() {
        val team = app.team!!
        team.useAccounts(listOf(line("Fiberlinx")), "Fiberlinx")
        app.shown = false
        runBlocking { team.checkAll() }
        // While the app is hidden, checkAll reads no boards.
        assertTrue(team.boards.isEmpty())
        app.shown = true
        team.watch()
        await("board read") { team.company?.board != null }
        team.unwatch()
        // Acking the unknown id "nope" is expected to set an error status saying the ack failed.
        runBlocking { team.ack("nope") }
        assertEquals(StatusKind.Err to "Ack failed.", team.statusKind to team.statusText)
        team.openIssues()
        await("issues") { team.issues?.reasons?.isNotEmpty() == true }
        team.issueReason = "Internet down"
        runBlocking { team.loadIssues() }
        // With the "Internet down" reason chosen, the issue calls come from agents Shannon and
        // Cory.
        assertEquals(setOf("Shannon", "Cory"), team.issues!!.calls.map { it.agent }.toSet())
        team.callerNumber = "4165550182"
        runBlocking { team.loadCallers() }
        assertEquals(listOf(true, false, true), team.callers!!.calls.map { it.reached })
    }

    @Test
    fun aMissedQueueCallIsMarkedWithWhoAnswered() {
        app.saveAccount(line("Installs", "102", "dana-102"))
        await("registered") { app.registration["Installs"] == true }
        // The queue=Support option rings the call as a queue call; after hangup the log entry
        // should name Cory as the one who answered.
        val id = far("call Installs 2895550102 Pat Lee queue=Support").removePrefix("ok ").toInt()
        await("ringing") { app.incoming?.callId == id }
        far("hangup $id")
        await("answered by") { app.callLog.any { it.number == "2895550102" && it.queue == "Support" && it.answeredBy == "Cory" } }
    }

    @Test
    fun aWrongLinePasswordIsRefused() {
        app.saveAccount(line("Wrongpass", "101", "not-it"))
        // A bad password leaves the status at 401 and the line unregistered.
        await("refused") { app.registrationStatus["Wrongpass"] == "401 Unauthorized" }
        assertEquals(false, app.registration["Wrongpass"])
    }

    @Test
    fun aLineOnDndOnEveryDeviceDoesNotRing() {
        app.saveAccount(line("Frontdesk", "200", "desk-200"))
        await("registered") { app.registration["Frontdesk"] == true }
        app.setDoNotDisturb("Frontdesk", AppState.DndScope.AllDevices)
        // Waits until the PBX itself reports DND on the line, so the next call is refused with
        // 480.
        await("the PBX holds it") { app.dndClient(JvmChatTransport(), app.accounts.single { it.label == "Frontdesk" }).all() }
        val id = far("call Frontdesk 9055550142 Joleen").removePrefix("ok ").toInt()
        assertTrue("DISCONNECTED 480" in farCall(id))
        assertNull(app.incoming)
        // Turns DND off again, since the app and its lines stay in use for the rest of the class.
        app.setDoNotDisturb("Frontdesk", AppState.DndScope.Off)
    }
}
