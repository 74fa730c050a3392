/*
 * Tests NetworkState with the real JVM portal transport and store against a portal served on
 * loopback. The tests change the portal's in-memory state through setDevice and revoke. Each
 * instance loads the portal data, starts one server and creates a coroutine scope in its field
 * initializers. After each test, stop() cancels the scope, stops the server and deletes the store
 * directory. paired() pairs by code and waits for its callback, and the alert tests call
 * refreshNow directly, so the assertions can read the callback lists straight after it.
 */
package ca.ls3.softphone.ui

import ca.ls3.softphone.core.JvmNetPortalStore
import ca.ls3.softphone.core.JvmNetPortalTransport
import ca.ls3.softphone.core.NetAlert
import ca.ls3.softphone.core.NetGrant
import ca.ls3.softphone.core.seenKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import stubs.NetPortal
import stubs.StubServers
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail

/** NetworkState with the real client against the network portal's replacement on loopback. */
class NetworkStateTest {
    private val certs = File("stubs/data").also { StubServers.trustIn(it) }
    private val dir = Files.createTempDirectory("netportal").toFile()
    private val portal = NetPortal.load(File(certs, "netportal.json"))
    private val server = StubServers.start(certs, listOf(portal.service(0))).single()
    private val host = "localhost:${StubServers.portOf(server)}"
    /**
     * Because of SupervisorJob, one failing child coroutine does not cancel the others in the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init { Platform.nowMillis = System::currentTimeMillis }

    @AfterTest fun stop() { scope.cancel(); server.stop(0, 0); dir.deleteRecursively() }

    private fun state() = NetworkState(JvmNetPortalTransport("test", "desktop"), JvmNetPortalStore(dir), scope)
    /**
     * Polls up to 200 times with 50 ms between tries, about 10 s, then fails.
     */
    private fun until(what: () -> Boolean) { repeat(200) { if (what()) return; Thread.sleep(50) }; fail("timed out") }
    private fun paired() = state().also { net ->
        val done = LinkedBlockingQueue<String>()
        net.pair("$host/NW-4821-QX", "desk") { done += it }
        // Waits up to 10 s for pair's callback and checks the text it delivers.
        assertEquals("", done.poll(10, SECONDS))
    }

    @Test fun pairsListsNetworksAndOpensAPlace() {
        val net = state()
        val said = LinkedBlockingQueue<String>()
        // The same code given as a URL with a query parameter is accepted just like the host/code
        // form.
        net.pair("https://$host/pair?code=NW-4821-QX", "desk") { said += it }
        assertEquals("", said.poll(10, SECONDS))
        assertEquals("Northwind Clinics", net.networks.single().company)
        // places is keyed by host and fills in after pairing, so the test waits for it.
        until { net.places[host] != null }
        val clinic = net.places.getValue(host).networks.first { it.name == "Clinic network" }
        assertEquals(3 to 1, clinic.devices to clinic.down)
        net.openNetwork(host, clinic)
        until { net.place != null && net.dash != null }
        assertEquals(listOf("up", "down", "pending"), net.place!!.devices.map { it.state })
        assertEquals(3, net.dash!!.samples.size)
        // A new NetworkState over the same directory must load the same paired list.
        assertEquals(net.networks, state().networks, "the paired list survives a new store")
    }

    @Test fun announcesNewAlertsOnceAcknowledgesAndReportsClearedOnes() = runBlocking {
        val net = paired()
        val fresh = CopyOnWriteArrayList<NetAlert>()
        val cleared = CopyOnWriteArrayList<Int>()
        val critical = LinkedBlockingQueue<Boolean>()
        net.onAlerts = { fresh += it }
        net.onAlertsCleared = { cleared += it }
        net.onCriticalOpen = { critical += true }
        net.onNoCriticalOpen = { critical += false }
        // Refreshing twice must announce the alert only once, so fresh holds a single title.
        net.refreshNow(); net.refreshNow()
        assertEquals(listOf("Front desk AP is down"), fresh.map { it.title })
        assertEquals(listOf(5, 1, 1, 1), listOf(net.total, net.down, net.pending, net.informational))
        // Marks a portal device down, so the next refresh finds a new critical alert.
        portal.setDevice(101, "down")
        net.refreshNow()
        val core = fresh.last()
        assertEquals("Core switch is down" to true, core.title to core.isCritical)
        critical.clear()
        net.acknowledge(core, "Swapping its power supply")
        // Acknowledging the only critical alert leads to onNoCriticalOpen, which queues false.
        assertEquals(false, critical.poll(10, SECONDS))
        // Acknowledging must not announce the alert again.
        assertEquals(2, fresh.size)
        cleared.clear()
        portal.setDevice(101, "up")
        net.refreshNow()
        // When the device comes back up, the cleared alert is reported by its seenKey.
        assertEquals(listOf(seenKey(core)), cleared)
    }

    @Test fun answersQuestionsAboutANetworkAndAnAlert() {
        val net = paired()
        val replies = LinkedBlockingQueue<String>()
        // The callback gets either a reply r or an error e, and the test queues whichever one it
        // receives. The three calls differ only in their second argument: 0, 1 and 99.
        net.ask("What is down at King St clinic?", 0) { r, e -> replies += r?.answer ?: e }
        assertEquals("Clinic network: 3 devices, 1 down, 1 pending. Front desk AP at King St clinic is down. " +
            "1 open alerts, 1 not acknowledged.", replies.poll(10, SECONDS))
        net.ask("Why?", 1) { r, e -> replies += r?.answer ?: e }
        assertTrue(replies.poll(10, SECONDS)!!.startsWith("Front desk AP is down at King St clinic (Clinic network), open since"))
        net.ask("Why?", 99) { r, e -> replies += r?.answer ?: e }
        assertEquals("That alert is no longer open.", replies.poll(10, SECONDS))
    }

    @Test fun grantsFollowTheProfileAndRevokedDevicesAreDroppedOrPaused() {
        val net = state()
        val grant = listOf(NetGrant(host, "Northwind", "GRANT-NW-01"))
        // Syncing a grant adds a network marked managed, without pairing by code.
        net.syncGrants(grant, "desk")
        until { net.networks.singleOrNull()?.managed == true }
        // An empty grant list removes the network that the grant had added.
        net.syncGrants(emptyList(), "desk")
        until { net.networks.isEmpty() }
        net.syncGrants(grant, "desk")
        until { net.networks.isNotEmpty() }
        // After the portal revokes the managed network's token, a refresh drops that network
        // altogether.
        portal.revoke(net.networks.single().token)
        runBlocking { net.refreshNow() }
        assertEquals(emptyList(), net.networks, "a managed network the portal forgot is dropped")

        // A network paired by code reacts differently: after revocation it stays in networks and
        // its host is added to hidden.
        net.pair("$host/NW-7730-KD", "desk") {}
        until { net.networks.isNotEmpty() }
        portal.revoke(net.networks.single().token)
        runBlocking { net.refreshNow() }
        assertEquals(setOf(host), net.hidden, "one paired by code is paused")
        assertEquals(1, net.networks.size)
    }
}
