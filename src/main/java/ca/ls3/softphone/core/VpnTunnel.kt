package ca.ls3.softphone.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.security.KeyPairGenerator
import java.util.Base64
import kotlin.concurrent.thread

/**
 * "The Bridge": this device's tunnel to the company network. The portal hands out its setup
 * (kept in `vpn.json` with the device key); the `bridgetun` helper program carries the traffic
 * and offers it to this app and the local proxy as a SOCKS endpoint on loopback.
 */
object VpnTunnel {
    /** The tunnel library is loaded in this process. */
    @Volatile var inProcess = false

    /** Why the tunnel library did not load. */
    @Volatile var inProcessError: String? = null

    /** The helper's SOCKS endpoint while the tunnel is up. */
    @Volatile var socks: InetSocketAddress? = null
        private set

    /** Why the tunnel is set up but not carrying traffic. */
    @Volatile var problem: String? = null
        private set

    private var helper: Process? = null
    private var post: (suspend (JsonObject) -> JsonObject)? = null
    private val file get() = File(defaultConfigDir, "vpn.json")

    /** null when this device has no Bridge set up, "on" when it carries traffic, else "off". */
    val state: String? get() = if (setup() == null) null else if (socks != null) "on" else "off"

    private fun stored(): JsonObject? = synchronized(this) {
        runCatching { Json.parseToJsonElement(file.readText()).jsonObject }.getOrNull()
    }

    private fun setup(): JsonObject? = stored()?.get("setup") as? JsonObject

    /** This device's public key, made once and kept with its private half. */
    private fun publicKey(): String = synchronized(this) {
        stored()?.let { (it["publicKey"] as? JsonPrimitive)?.contentOrNull }?.let { return it }
        val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        fun raw(encoded: ByteArray) = Base64.getEncoder().encodeToString(encoded.copyOfRange(encoded.size - 32, encoded.size))
        val pub = raw(pair.public.encoded)
        writeAtomic(file, buildJsonObject { put("publicKey", pub); put("privateKey", raw(pair.private.encoded)) }.toString())
        pub
    }

    /** Keeps the setup in a portal answer's "vpn" object and starts the tunnel. */
    internal fun keep(answer: JsonObject) {
        val setup = answer["vpn"] as? JsonObject
            ?: throw IOException((answer["error"] as? JsonPrimitive)?.contentOrNull ?: "the portal gave no Bridge setup")
        synchronized(this) {
            val now = stored() ?: JsonObject(emptyMap())
            writeAtomic(file, JsonObject(now + ("setup" to setup)).toString())
        }
        stop()
        start()
    }

    /** What an enrolment asks the portal for: a setup for this device's key. */
    internal fun enrollBody(extra: Map<String, JsonPrimitive> = emptyMap()) =
        JsonObject(mapOf("key" to JsonPrimitive(publicKey()), "platform" to JsonPrimitive(UpdateCheck.platform)) + extra)

    /** Sends the app's own traffic for the Bridge's routes through the tunnel while it is up. */
    fun installSelector() {
        val before = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> {
                val via = socks
                val routes = (setup()?.get("routes") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
                if (via != null && uri.host != null && routes.any { AdvancedNet.siteMatches(it, uri.host) }) return listOf(Proxy(Proxy.Type.SOCKS, via))
                return before?.select(uri) ?: listOf(Proxy.NO_PROXY)
            }

            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {
                before?.connectFailed(uri, sa, e)
            }
        })
    }

    /** Starts the helper when the device has a setup; the reason it cannot goes to [problem]. */
    fun start(): Unit = synchronized(this) {
        if (helper?.isAlive == true || setup() == null) return
        val exe = listOfNotNull(System.getenv("LS3_BRIDGETUN"), System.getProperty("compose.application.resources.dir"))
            .map { File(it).let { f -> if (f.isDirectory) File(f, "bridgetun") else f } }
            .plus(System.getenv("PATH").orEmpty().split(File.pathSeparator).map { File(it, "bridgetun") })
            .flatMap { listOf(it, File(it.path + ".exe")) }
            .firstOrNull { it.isFile && it.canExecute() }
        if (exe == null) {
            problem = "the Bridge helper program (bridgetun) is not installed on this computer" +
                (inProcessError?.let { ", and the tunnel library did not load: $it" } ?: "")
            return
        }
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val p = runCatching {
            ProcessBuilder(exe.path, "--config", file.path, "--socks", "127.0.0.1:$port").inheritIO().start()
        }.getOrElse { problem = "the Bridge helper could not start: ${it.message}"; return }
        helper = p
        problem = "connecting"
        thread(isDaemon = true, name = "bridgetun") {
            val at = InetSocketAddress(InetAddress.getLoopbackAddress(), port)
            while (p.isAlive && socks == null) {
                if (runCatching { Socket().use { it.connect(at, 500) } }.isSuccess) { socks = at; problem = null } else Thread.sleep(300)
            }
            val code = p.waitFor()
            socks = null
            if (helper === p) problem = "the Bridge helper stopped (exit $code)"
        }
    }

    private fun stop() = synchronized(this) {
        helper?.destroy()
        helper = null
        socks = null
    }

    /** Sent as "vpn" with the portal sign-in, so the answer can carry this device's setup. */
    fun signInExtra(): JsonObject = enrollBody()

    suspend fun signedIn(doc: JsonObject) {
        if (doc["vpn"] is JsonObject) keep(doc)
    }

    /** Sets the Bridge up from a code the portal gave out; a line telling how it went. */
    suspend fun setupCode(code: String): String {
        val send = post ?: return "Sign in first, then enter the code."
        return runCatching { keep(send(enrollBody(mapOf("code" to JsonPrimitive(code.trim()))))) }.fold(
            { if (socks != null) "The Bridge is on." else "The Bridge is set up, but not running: ${problem ?: "starting"}." },
            { "The code did not work: ${it.message ?: it}" },
        )
    }

    /** Removes this device's Bridge setup and keys. */
    suspend fun forget() {
        stop()
        problem = null
        synchronized(this) { file.delete() }
    }

    /** Enrols this device through the portal when it has no setup yet. */
    fun enroll(scope: CoroutineScope, post: suspend (JsonObject) -> JsonObject) {
        this.post = post
        if (setup() == null) scope.launch { runCatching { keep(post(enrollBody())) }.onFailure { problem = "enrolment failed: ${it.message}" } }
    }
}
