package ca.ls3.softphone.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread

/**
 * "Use the Bridge for other apps": a local HTTP proxy on 127.0.0.1 that sends the chosen sites
 * through the Bridge and everything else direct, set as this computer's proxy while it is on.
 */
object AdvancedNet {
    /** [list]: the sites that go through the Bridge (empty: all); [whole] is for phones. */
    @Serializable
    data class Settings(val proxy: Boolean = false, val port: Int = 8118, val whole: Boolean = false, val list: List<String> = emptyList())

    /** Whole-device routing; a phone's VPN slot, which a computer does not have. */
    val wholeDevice: Any? = null

    /** Asks the portal's enrolment endpoint; set once the support chat is signed in. */
    @Volatile var enrollPost: ((JsonObject) -> JsonObject)? = null

    private val file get() = File(defaultConfigDir, "advanced-net.json")
    private var setSystem: (Int?) -> Unit = {}
    private var server: ServerSocket? = null
    private var systemSet = false
    private var systemError: String? = null
    private var listenError: String? = null
    private var started = false
    @Volatile private var internet = false
    @Volatile private var signedIn = false
    @Volatile private var direct: List<String> = emptyList()

    val settings: Settings
        get() = runCatching { Json.decodeFromString(Settings.serializer(), file.readText()) }.getOrDefault(Settings())

    /** Checks and keeps [s], then applies it; null when saved, else what is wrong. */
    @Synchronized
    fun update(s: Settings): String? {
        if (s.port !in 1025..65535) return "The port is a number from 1025 to 65535."
        s.list.firstOrNull { !validSite(it) }?.let { return "\"$it\" is not a site, *.site, address or address/prefix." }
        val before = settings
        apply(s)?.let { apply(before); return it }
        writeAtomic(file, Json.encodeToString(Settings.serializer(), s))
        if (s.proxy && !before.proxy && VpnTunnel.state == null) enrollPost?.let { ask ->
            thread(isDaemon = true) { runCatching { VpnTunnel.keep(ask(VpnTunnel.enrollBody(mapOf("use" to JsonPrimitive("proxy"))))) } }
        }
        return null
    }

    /** The live status line for the settings page. */
    val status: String
        get() {
            val s = settings
            if (!s.proxy) return ""
            listenError?.let { return it }
            val via = when {
                !signedIn -> "; sign in to send them through the Bridge."
                !internet -> "; this account has no internet through the Bridge, so they go direct."
                VpnTunnel.socks == null -> "; the Bridge is not connected (${VpnTunnel.problem ?: "not set up"}), so its sites do not load."
                else -> ", through the Bridge."
            }
            return "Other apps use 127.0.0.1:${s.port}$via" + (systemError?.let { " $it" } ?: "")
        }

    /** What the portal profile allows: internet through the Bridge, and sites that always go direct. */
    fun profile(internet: Boolean, direct: List<String>, signedIn: Boolean) {
        this.internet = internet
        this.direct = direct
        this.signedIn = signedIn
    }

    /** [setter] points the computer's proxy at a local port, or puts it back on null. */
    fun setSystemProxy(setter: (Int?) -> Unit) {
        setSystem = setter
    }

    @Synchronized
    fun start() {
        if (started) return
        started = true
        apply(settings)
    }

    @Synchronized
    fun quitting() {
        if (systemSet) runCatching { setSystem(null) }
        systemSet = false
        server?.close()
        server = null
    }

    /** Opens or closes the listener and the computer's proxy to match [s]; a message when the port is taken. */
    private fun apply(s: Settings): String? {
        listenError = null
        if (s.proxy && server?.localPort != s.port) {
            server?.close()
            server = runCatching { ServerSocket(s.port, 50, InetAddress.getLoopbackAddress()) }.getOrElse {
                listenError = "Port ${s.port} is taken by another program. Pick another."
                return listenError
            }.also { listen(it) }
        } else if (!s.proxy) {
            server?.close()
            server = null
        }
        if (s.proxy || systemSet) {
            systemError = runCatching { setSystem(if (s.proxy) s.port else null) }.exceptionOrNull()?.let { it.message ?: "$it" }
            systemSet = s.proxy && systemError == null
        }
        return null
    }

    private fun listen(socket: ServerSocket) = thread(isDaemon = true, name = "bridge-proxy") {
        while (!socket.isClosed) {
            val client = runCatching { socket.accept() }.getOrNull() ?: break
            thread(isDaemon = true) { runCatching { client.use(::serve) } }
        }
    }

    /** One proxied connection: CONNECT tunnels bytes, a plain request is passed on in origin form. */
    private fun serve(client: Socket) {
        val input = BufferedInputStream(client.getInputStream())
        val head = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
        val (method, target) = head.firstOrNull()?.split(' ')?.takeIf { it.size == 3 } ?: return
        val connect = method.equals("CONNECT", ignoreCase = true)
        val uri = if (connect) URI("//$target") else URI(target)
        val host = uri.host?.removeSurrounding("[", "]") ?: return
        val upstream = try {
            open(host, if (uri.port > 0) uri.port else 80)
        } catch (e: IOException) {
            val why = (e.message ?: "$e").toByteArray()
            client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Type: text/plain\r\nContent-Length: ${why.size}\r\nConnection: close\r\n\r\n".toByteArray() + why)
            return
        }
        upstream.use {
            if (connect) client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            else {
                val kept = head.drop(1).filterNot { it.substringBefore(':').trim().lowercase().let { k -> k.startsWith("proxy-") || k == "connection" } }
                val path = (uri.rawPath.ifEmpty { "/" }) + (uri.rawQuery?.let { "?$it" } ?: "")
                upstream.getOutputStream().write((listOf("$method $path ${head[0].substringAfterLast(' ')}") + kept + "Connection: close" + "" + "")
                    .joinToString("\r\n").toByteArray(Charsets.ISO_8859_1))
            }
            thread(isDaemon = true) { runCatching { input.copyTo(upstream.getOutputStream()); upstream.shutdownOutput() } }
            runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }
        }
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (line.isEmpty()) null else line.toString()
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            if (line.length > 16_384) throw IOException("header line too long")
            line.append(c.toChar())
        }
    }

    /** Through the Bridge when the profile allows it and the site is chosen and not meant to go direct. */
    private fun open(host: String, port: Int): Socket {
        val sites = settings.list
        val bridge = signedIn && internet && (sites.isEmpty() || sites.any { siteMatches(it, host) }) && direct.none { siteMatches(it, host) }
        if (!bridge) return Socket().apply { connect(InetSocketAddress(host, port), 15_000) }
        val via = VpnTunnel.socks ?: throw IOException("The Bridge is not connected: ${VpnTunnel.problem ?: "not set up"}.")
        return Socket(Proxy(Proxy.Type.SOCKS, via)).apply { connect(InetSocketAddress.createUnresolved(host, port), 15_000) }
    }

    private val hostName = Regex("""(\*\.)?([a-z0-9]([a-z0-9-]*[a-z0-9])?\.)*[a-z0-9]([a-z0-9-]*[a-z0-9])?""", RegexOption.IGNORE_CASE)
    private val ipv4 = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})""")

    /** An address written out, parsed without a name lookup; null for anything else. */
    private fun literal(s: String): ByteArray? = when {
        ipv4.matches(s) -> s.split('.').map { it.toInt() }.takeIf { p -> p.all { it <= 255 } }?.map { it.toByte() }?.toByteArray()
        ':' in s && s.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' || it in ":." } -> runCatching { InetAddress.getByName(s).address }.getOrNull()
        else -> null
    }

    private fun validSite(rule: String): Boolean {
        val (addr, bits) = rule.split('/', limit = 2).let { it[0] to it.getOrNull(1) }
        if (bits != null) return literal(addr)?.let { a -> bits.toIntOrNull() in 0..a.size * 8 } == true
        return literal(rule) != null || (hostName.matches(rule) && !ipv4.matches(rule))
    }

    /** Whether [host] falls under [rule]: a site, `*.site` (it and all under it), an address or address/prefix. */
    internal fun siteMatches(rule: String, host: String): Boolean {
        val h = host.lowercase().trimEnd('.').removeSurrounding("[", "]")
        val r = rule.lowercase().trim()
        if (r.startsWith("*.")) return h == r.drop(2) || h.endsWith(r.drop(1))
        val (addr, bits) = r.split('/', limit = 2).let { it[0] to it.getOrNull(1)?.toIntOrNull() }
        val want = literal(addr) ?: return h == r
        val have = literal(h) ?: return false
        if (have.size != want.size) return false
        val n = bits ?: (want.size * 8)
        return (0 until n).all { i -> (have[i / 8].toInt() shr (7 - i % 8) and 1) == (want[i / 8].toInt() shr (7 - i % 8) and 1) }
    }
}
