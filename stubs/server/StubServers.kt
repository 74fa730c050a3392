/*
 * STAND-IN, not the real servers. The program talks to outside servers that cannot be had here
 * (the PBX's web API, the PBX chat service, the network portal, the Matrix homeserver and the
 * support portal). This program is a small working replacement of each, on this machine over
 * HTTPS, written from what the program's clients call. Each keeps its state in memory, read at
 * start from a JSON file in the data folder (a run can point at another folder), and every
 * write changes it.
 */
package stubs

import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.server.application.Application
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import java.io.File
import java.security.KeyStore

/** One replacement server: its name, the port it answers on, and its routes. */
class StubService(val name: String, val port: Int, val module: Application.() -> Unit)

object StubServers {
    private const val PASSWORD = "stubs-pass"

    /**
     * Makes (once) a self-signed certificate for localhost in [dir]: `stubs-keystore.jks` holds
     * the key, `stubs-truststore.jks` the certificate a client trusts (password "stubs-pass").
     */
    fun keyStore(dir: File): KeyStore {
        dir.mkdirs()
        val file = File(dir, "stubs-keystore.jks")
        val trust = File(dir, "stubs-truststore.jks")
        if (file.exists() && trust.exists()) {
            return KeyStore.getInstance("JKS").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        }
        val ks = buildKeyStore {
            certificate("stubs") {
                password = PASSWORD
                domains = listOf("localhost", "127.0.0.1")
            }
        }
        file.outputStream().use { ks.store(it, PASSWORD.toCharArray()) }
        val ts = KeyStore.getInstance("JKS").apply { load(null, null) }
        ts.setCertificateEntry("stubs", ks.getCertificate("stubs"))
        trust.outputStream().use { ts.store(it, PASSWORD.toCharArray()) }
        return ks
    }

    /** Makes this JVM trust the stand-ins' certificate (for tests and the program's run). */
    fun trustIn(dir: File) {
        keyStore(dir)
        System.setProperty("javax.net.ssl.trustStore", File(dir, "stubs-truststore.jks").absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
    }

    /** Starts each service over HTTPS on 127.0.0.1; port 0 takes a free port. */
    fun start(certDir: File, services: List<StubService>): List<EmbeddedServer<*, *>> {
        val ks = keyStore(certDir)
        return services.map { svc ->
            embeddedServer(Netty, configure = {
                // HTTP/1.1 only: a long poll (Matrix sync) on an HTTP/2 connection stalls its other requests.
                enableHttp2 = false
                sslConnector(ks, "stubs", { PASSWORD.toCharArray() }, { PASSWORD.toCharArray() }) {
                    host = "127.0.0.1"
                    port = svc.port
                }
            }, module = svc.module).start(wait = false)
        }
    }

    /** The port a started server answers on (useful when it was started on port 0). */
    fun portOf(server: EmbeddedServer<*, *>): Int =
        kotlinx.coroutines.runBlocking { server.engine.resolvedConnectors().first().port }
}

/**
 * `stubs.StubServersKt [dataDir]`: starts every replacement with the data files in dataDir
 * (default `stubs/data`), the certificate beside them, and runs until stopped.
 */
fun main(args: Array<String>) {
    val data = File(args.firstOrNull() ?: "stubs/data")
    val portal = NetPortal.load(File(data, "netportal.json"))
    val services = listOf<StubService>(
        // Each replacement adds its service here.
        pbxService(data),
        portal.service(8443),
        portal.control(8444),
        pbxChat(data),
        updateService(File(data, "updates")),
        SupportServers(data).service(8448),
    )
    StubServers.start(data, services)
    services.forEach { println("[stubs] ${it.name} on https://localhost:${it.port}") }
    Thread.currentThread().join()
}
