package ca.ls3.support

import io.ktor.http.Url
import io.ktor.server.engine.EmbeddedServer
import java.io.File
import stubs.StubServers
import stubs.SupportServers

/**
 * Starts the support portal and homeserver stand-ins on a free port, their state read from a copy
 * of `stubs/data` in [dir], and points the chat at them.
 */
internal fun startSupportStandIns(dir: File): Pair<SupportServers, EmbeddedServer<*, *>> {
    val data = File("stubs/data")
    data.listFiles()!!.filter { it.name.endsWith(".json") }.forEach { it.copyTo(File(dir, it.name)) }
    StubServers.trustIn(data)
    val servers = SupportServers(dir)
    val server = StubServers.start(data, listOf(servers.service(0))).single()
    Session.baseUrl = Url("https://localhost:${StubServers.portOf(server)}")
    return servers to server
}
