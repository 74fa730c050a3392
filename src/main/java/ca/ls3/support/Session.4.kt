package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/**
 * Signs in through the support portal and then with the access token it hands back.
 */
object Session {

    /**
     * Sends the credentials to the portal, hands any VPN data in the answer to [Platform],
     * then signs in with the returned access token.
     */
    suspend fun portalSignIn(
        email: String,
        password: String,
    ): Result<Pair<MatrixClient, JsonObject>> = runCatching {
        val body = buildJsonObject {
            // Trimmed and lowercased, so one address typed with different case or spacing is sent
            // identically.
            put("email", JsonPrimitive(email.trim().lowercase()))
            put("password", JsonPrimitive(password))
            put("device", JsonPrimitive(Platform.deviceName))
            // "vpn" is sent only when the hook exists and returns a value.
            Platform.vpnSignIn?.invoke()?.let { put("vpn", it) }
        }.toString()
        // 15 s to connect, then up to 40 s for the request.
        val (code, text) = portalHttp(15_000, 40_000) { http: HttpClient ->
            val response: HttpResponse = http.post("$baseUrl/api/app/signin") {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            response.status.value to response.bodyAsText()
        }
        val json = runCatching {
            // A blank body, malformed JSON or a non-object answer all become an empty object, so
            // the status check below still runs and falls back to its generic message.
            Json.parseToJsonElement(text.ifBlank { "{}" }) as JsonObject
        }.getOrDefault(JsonObject(emptyMap()))

        // Reads a primitive value from the portal's answer, or null when it is absent.
        fun jsonString(obj: JsonObject, key: String): String? =
            (obj[key] as? JsonPrimitive)?.contentOrNull

        // Any non-2xx status fails with the portal's "error" text when present, otherwise with the
        // status code.
        if (code !in 200..299) {
            error(jsonString(json, "error") ?: "Could not sign in ($code).")
        }
        val token = jsonString(json, "access_token") ?: error("Unexpected answer from Acme Desk.")
        (json["vpn"] as? JsonObject)?.let { Platform.vpnSignedIn?.invoke(json) }
        // A failed token sign-in is rethrown here, so it ends up as this call's failed Result.
        val user = signInWithToken(token).getOrThrow()
        user to json
    }

}
