/*
 * Tests the advanced network settings: validation and saving of AdvancedNet settings, its local
 * proxy carrying a CONNECT tunnel, VpnTunnel keeping its sign-in setup and reporting why it cannot
 * run, and the site-matching rules. The first two tests run inside inFreshHome. It points
 * user.home at a new temporary folder, so saved settings start from defaults and the real home is
 * left alone.
 */
package ca.ls3.softphone.core

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AdvancedNetTest {
    /** Runs [body] with a fresh, empty settings folder. */
    private fun <T> inFreshHome(body: () -> T): T {
        val home = System.getProperty("user.home")
        // Swapped for the test, and restored in finally even when the body throws.
        System.setProperty("user.home", Files.createTempDirectory("net").toFile().path)
        try {
            return body()
        } finally {
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun settingsAreCheckedKeptAndTheLocalProxyCarriesTraffic() = inFreshHome {
        // Port 0 lets the system pick a free port, and the server listens on loopback only.
        val site = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(200, 2); ex.responseBody.use { it.write("ok".toByteArray()) } }
            start()
        }
        try {
            // Finds a free port by opening and closing a socket on port 0.
            val port = ServerSocket(0).use { it.localPort }
            val wanted = AdvancedNet.Settings(true, port, false, listOf("example.com", "*.example.org", "203.0.113.0/24", "2001:db8::1"))
            // A non-null result from update is a refusal. Ports 1024 and 65536 are each refused,
            // as are a list entry that is not a site and a /33 IPv4 prefix.
            assertNotNull(AdvancedNet.update(wanted.copy(port = 1024)))
            assertNotNull(AdvancedNet.update(wanted.copy(port = 65536)))
            assertNotNull(AdvancedNet.update(wanted.copy(list = listOf("not a site"))))
            assertNotNull(AdvancedNet.update(wanted.copy(list = listOf("203.0.113.0/33"))))
            // None of the refusals changed the settings, which still equal the defaults.
            assertEquals(AdvancedNet.Settings(), AdvancedNet.settings)

            // Null means accepted, after which the settings and status reflect the new values.
            assertNull(AdvancedNet.update(wanted))
            assertEquals(wanted, AdvancedNet.settings)
            assertTrue("127.0.0.1:$port" in AdvancedNet.status)
            // Not signed in, so the site is reached direct through the local proxy.
            Socket(InetAddress.getLoopbackAddress(), port).use { s ->
                s.getOutputStream().write("CONNECT 127.0.0.1:${site.address.port} HTTP/1.1\r\n\r\n".toByteArray())
                // Sent on the same socket right after CONNECT, so it travels through the tunnel.
                // Connection: close lets readBytes end.
                s.getOutputStream().write("GET / HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".toByteArray())
                val answer = s.getInputStream().readBytes().decodeToString()
                // The reply holds the proxy's tunnel line first and the site's body "ok" last.
                assertTrue(answer.startsWith("HTTP/1.1 200 Connection established") && answer.endsWith("ok"), answer)
            }
            assertNull(AdvancedNet.update(wanted.copy(proxy = false)))
            // Switching the proxy off empties the status.
            assertEquals("", AdvancedNet.status)
            // The listener blocked in accept() lets the port go a moment after it is closed.
            assertTrue((1..50).any { Thread.sleep(100); runCatching { Socket(InetAddress.getLoopbackAddress(), port).close() }.isFailure })
        } finally {
            site.stop(0)
        }
    }

    @Test
    fun theBridgeKeepsItsSetupAndSaysWhyItCannotRun() = inFreshHome {
        runBlocking {
            assertNull(VpnTunnel.state)
            val extra = VpnTunnel.signInExtra()
            // The key is 44 characters long, and a second call returns the same extra.
            assertEquals(44, extra["key"]!!.jsonPrimitive.content.length)
            assertEquals(extra, VpnTunnel.signInExtra())
            VpnTunnel.signedIn(buildJsonObject { put("access_token", "t"); put("vpn", buildJsonObject { put("peer", "p") }) })
            assertEquals("off", VpnTunnel.state)
            // After sign-in the state is off, and the problem text names bridgetun.
            assertTrue("bridgetun" in VpnTunnel.problem!!)
            VpnTunnel.forget()
            assertNull(VpnTunnel.state)
        }
    }

    @Test
    fun sitesMatchByNameWildcardAndAddressRange() {
        // A wildcard matches the bare domain and deeper names, ignoring case, but not a name that
        // only ends in the same letters. A plain name does not match its subdomains. Address
        // ranges match addresses inside them, and an IPv6 host in brackets matches too.
        assertTrue(AdvancedNet.siteMatches("*.example.org", "example.org"))
        assertTrue(AdvancedNet.siteMatches("*.example.org", "a.b.Example.org"))
        assertFalse(AdvancedNet.siteMatches("*.example.org", "badexample.org"))
        assertFalse(AdvancedNet.siteMatches("example.com", "www.example.com"))
        assertTrue(AdvancedNet.siteMatches("203.0.113.0/24", "203.0.113.7"))
        assertFalse(AdvancedNet.siteMatches("203.0.113.0/24", "203.0.114.7"))
        assertTrue(AdvancedNet.siteMatches("2001:db8::/32", "[2001:db8::5]"))
    }
}
