/*
 * STAND-IN for the update server the app's UpdateCheck reads, not the real one: it publishes the
 * newest release found in its folder (`stubs/data/updates/`). `release.json` there names the
 * version, its notes and the installer file beside it; `/<platform>/latest.json` answers for
 * every platform with that file's size and md5, worked out from the file as it is served.
 */
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.buildJsonObject
import java.io.File
import java.security.MessageDigest

/** The update server on [port], publishing the release described in [dir]`/release.json`. */
fun updateService(dir: File, port: Int = 8446) = StubService("updates", port) {
    routing {
        get("/{platform}/latest.json") {
            val release = Json.parseToJsonElement(File(dir, "release.json").readText()) as JsonObject
            val name = release.getValue("file").jsonPrimitive.content
            val bytes = File(dir, name).readBytes()
            val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
            call.respondText(buildJsonObject {
                put("version", release.getValue("version").jsonPrimitive.content)
                put("notes", release["notes"]?.jsonPrimitive?.content.orEmpty())
                put("file", "files/$name"); put("md5", md5); put("bytes", bytes.size)
            }.toString(), ContentType.Application.Json)
        }
        get("/{platform}/files/{name}") {
            val file = File(dir, call.parameters["name"]!!).takeIf { it.isFile && it.name != "release.json" }
                ?: return@get call.respondText("", status = HttpStatusCode.NotFound)
            call.respondBytes(file.readBytes(), ContentType.Application.OctetStream)
        }
    }
}
