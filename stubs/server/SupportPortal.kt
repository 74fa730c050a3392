/*
 * STAND-IN, not the real support portal: the portal's `/api/...` endpoints the support chat calls.
 */
package stubs

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.routing.IgnoreTrailingSlash
import io.ktor.server.routing.routing
import java.io.File

/** The homeserver and the portal on one port, with the state read from [dir]'s `matrix.json` and `portal.json`. */
class SupportServers(dir: File) {
    val home = MatrixHome(File(dir, "matrix.json"))
    fun module(app: Application) = with(app) {
        install(IgnoreTrailingSlash)
        routing { home.routes(this) }
    }
    fun service(port: Int) = StubService("Matrix homeserver and support portal", port) { module(this) }
}
