package ca.ls3.softphone.core

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class UpdateCheckTest {
    @Test
    fun aNewerReleaseOnTheServerIsFoundAndDownloaded() {
        val payload = ByteArray(200_000) { (it % 251).toByte() }
        val md5 = MessageDigest.getInstance("MD5").digest(payload).joinToString("") { "%02x".format(it) }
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
            fun release(version: String, sum: String) {
                latest = """{"version":"$version","file":"files/bridge-$version.bin","md5":"$sum","bytes":${payload.size},"notes":"Quicker."}"""
            }
            release("999.1", md5)
            val found = assertNotNull(UpdateCheck.check())
            assertEquals("999.1", found.version)
            assertEquals("Quicker.", found.info.releaseNotes)
            assertEquals("http://127.0.0.1:${server.address.port}/releases/${UpdateCheck.platform}/files/bridge-999.1.bin", found.url)
            val dir = Files.createTempDirectory("update").toFile()
            var last = 0f
            val path = found.download(dir.path) { last = it }
            assertEquals(payload.toList(), File(path).readBytes().toList())
            assertEquals(1f, last)

            release("999.1", "0".repeat(32))
            assertFailsWith<IOException> { UpdateCheck.check()!!.download(dir.path) {} }

            release(AppVersion.value, md5)
            assertNull(UpdateCheck.check())
        } finally {
            System.clearProperty("ls3.updateServer")
            server.stop(0)
        }
    }

    @Test
    fun versionsCompareNumberByNumber() {
        assert(UpdateCheck.newer("1.10", "1.9"))
        assert(UpdateCheck.newer("2.0.1", "2.0"))
        assert(!UpdateCheck.newer("2.0", "2.0.0"))
        assert(!UpdateCheck.newer("1.2", "1.10"))
        assert(UpdateCheck.newer("0.1", "dev"))
    }
}
