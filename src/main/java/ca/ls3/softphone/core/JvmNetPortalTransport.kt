/*
 * Sends one HTTP request per call through HttpURLConnection and returns the raw body of any 2xx
 * answer. The request uses fixed timeouts, asks for JSON, and adds an optional bearer token and
 * JSON body. Any other status becomes a NetPortalException that carries the portal's "error" text
 * when its error body holds a non-blank one, and otherwise names the host and the status. Statuses
 * 401, 403 and 410 mark the device unlinked. I/O failures become a NetPortalException that is not
 * unlinked.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/** HTTPS to the portal, naming this app's [appVersion] and [platform]; the device token as a bearer. */
class JvmNetPortalTransport(private val appVersion: String, private val platform: String) : NetPortalTransport {
    override fun request(method: String, url: String, body: String?, token: String?): ByteArray {
        // Messages name the URL's authority (host and port); when the URL cannot be parsed, the
        // whole URL is used instead.
        val host = runCatching { URI(url).authority }.getOrNull() ?: url
        try {
            val c = URI(url).toURL().openConnection() as HttpURLConnection
            c.requestMethod = method
            c.connectTimeout = 15_000
            c.readTimeout = 30_000
            c.setRequestProperty("User-Agent", "CommunicationsBridge/$appVersion ($platform)")
            c.setRequestProperty("Accept", "application/json")
            if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = c.responseCode
            // A 2xx answer with an empty body returns an empty array.
            if (status in 200..299) return c.inputStream.use { it.readBytes() }
            val text = c.errorStream?.use { it.readBytes().decodeToString() }.orEmpty()
            // When the error body is not JSON or has no "error" field, reason is null and the
            // fixed messages below are used.
            val reason = runCatching { Json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.contentOrNull }.getOrNull()
            val unlinked = status == 401 || status == 403 || status == 410
            // NetPortalException is not an IOException, so the catch below lets it through
            // unchanged. For example, a 410 with an empty body gives "<host> no longer recognises
            // this device." with unlinked set.
            throw NetPortalException(
                reason?.takeIf { it.isNotBlank() }
                    ?: if (unlinked) "$host no longer recognises this device." else "$host answered $status.",
                unlinked,
            )
        } catch (e: IOException) {
            throw NetPortalException("Could not reach $host: ${e.message ?: e.javaClass.simpleName}")
        }
    }
}
