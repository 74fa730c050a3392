/*
 * Runs UpdateCheck against a JDK HttpServer on loopback that the ls3.updateServer property points
 * at. Under the platform folder, a path ending in latest.json gets the current release text and
 * any other path gets the fixed payload. The finally block clears the property and stops the
 * server, so later tests see the default setting.
 */
package ca.ls3.softphone.core

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class UpdateCheckTest {
    @Test
    fun aBadChecksumFailsTheDownloadAndTheRunningVersionIsNoUpdate() {
        val payload = ByteArray(2_000) { (it % 251).toByte() }
        var latest = ""
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/releases/${UpdateCheck.platform}/") { ex ->
                val body = if (ex.requestURI.path.endsWith("latest.json")) latest.toByteArray() else payload
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        System.setProperty("ls3.updateServer", "http://127.0.0.1:${server.address.port}/releases/")
        try {
            fun release(version: String) {
                // The md5 given here is not the payload's digest, so the download below is
                // expected to fail with IOException.
                latest = """{"version":"$version","file":"files/bridge-$version.bin","md5":"${"0".repeat(32)}","bytes":${payload.size}}"""
            }
            release("999.1")
            val dir = Files.createTempDirectory("update").toFile()
            assertFailsWith<IOException> { UpdateCheck.check()!!.download(dir.path) {} }

            // A release that names the running version is not newer, so check returns null.
            release(AppVersion.value)
            assertNull(UpdateCheck.check())
        } finally {
            System.clearProperty("ls3.updateServer")
            server.stop(0)
        }
    }

    @Test
    fun versionsCompareNumberByNumber() {
        assertTrue(UpdateCheck.newer("1.10", "1.9"))
        assertTrue(UpdateCheck.newer("2.0.1", "2.0"))
        assertFalse(UpdateCheck.newer("2.0", "2.0.0"))
        assertFalse(UpdateCheck.newer("1.2", "1.10"))
        // Parts compare as numbers: 10 beats 9, an extra part makes a version newer, a trailing 0
        // adds nothing, and any numbered version counts as newer than "dev".
        assertTrue(UpdateCheck.newer("0.1", "dev"))
    }
}
