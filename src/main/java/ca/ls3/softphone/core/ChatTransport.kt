package ca.ls3.softphone.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * The app's one HTTP channel to the PBX: chat, tasks, the team board, Do Not Disturb and call
 * outcomes. [url] is absolute, query included; [token] is the credential ("extension:password",
 * or a session token). Returns the answer's body; a non-2xx answer or no answer at all throws
 * [ChatHttpError].
 */
interface ChatTransport {
    fun request(method: String, url: String, body: String?, token: String?, timeoutMs: Int): String
}

/** A failed request: [status] is the HTTP status, or 0 when no HTTP answer arrived. */
class ChatHttpError(val status: Int, val body: String) :
    Exception(if (status == 0) body.ifBlank { "no connection" } else "Server said $status")

/** The server's own reason for a refusal (`{"error": "…"}`), or null when it gave none. */
fun serverReason(e: Throwable?): String? {
    if (e !is ChatHttpError || e.status == 0) return null
    val o = runCatching { Json.parseToJsonElement(e.body).jsonObject }.getOrNull() ?: return null
    return listOf("error", "message", "reason").firstNotNullOfOrNull { k ->
        (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.takeIf(String::isNotEmpty)
    }
}

/** [ChatTransport] over HTTPS with the JVM's default trust; a credential with ':' goes as Basic. */
class JvmChatTransport : ChatTransport {
    override fun request(method: String, url: String, body: String?, token: String?, timeoutMs: Int): String {
        val c = try {
            URI(url).toURL().openConnection() as HttpURLConnection
        } catch (e: Exception) {
            throw ChatHttpError(0, e.message ?: "bad address")
        }
        try {
            c.requestMethod = method
            c.connectTimeout = timeoutMs
            c.readTimeout = timeoutMs
            c.setRequestProperty("Accept", "application/json")
            if (token != null) c.setRequestProperty("Authorization",
                if (':' in token) "Basic " + Base64.getEncoder().encodeToString(token.toByteArray()) else "Bearer $token")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = c.responseCode
            val text = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
            if (code !in 200..299) throw ChatHttpError(code, text)
            return text
        } catch (e: IOException) {
            throw ChatHttpError(0, e.message ?: e.javaClass.simpleName)
        } finally {
            c.disconnect()
        }
    }
}

internal val pbxJson = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }

/** One line's PBX web API: `{baseUrl}/api/softphone/{path}` with the line's credential. */
internal class PbxApi(val transport: ChatTransport, baseUrl: String, val credential: String) {
    val root = baseUrl.trimEnd('/') + "/api/softphone/"

    fun get(path: String): String = transport.request("GET", root + path, null, credential, TIMEOUT_MS)
    fun post(path: String, body: JsonObject = JsonObject(emptyMap())): String =
        transport.request("POST", root + path, body.toString(), credential, TIMEOUT_MS)

    inline fun <reified T> read(path: String): T = pbxJson.decodeFromString(get(path))

    companion object { const val TIMEOUT_MS = 15_000 }
}
