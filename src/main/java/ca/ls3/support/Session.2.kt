package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.clientserverapi.client.MatrixClientAuthProviderData
import de.connect2x.trixnity.clientserverapi.client.classicLoginWithPassword
import de.connect2x.trixnity.clientserverapi.model.authentication.IdentifierType
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

object Session {

    // The support portal's server; activation always goes against this one.
    val baseUrl = Url("https://helpdesk.example")

    private var client: MatrixClient? = null

    /**
     * Activate [input], a connect link or a bare code, then bring up a client. If the portal asks
     * for an emailed code, returns [Activation.NeedEmailCode]; call again with its [challenge] and
     * the [emailCode] to finish.
     */
    suspend fun activate(
        input: String,
        challenge: String? = null,
        emailCode: String? = null,
    ): Result<Activation> = runCatching {
        // Every error() here becomes a failed Result through runCatching, not a thrown exception.
        val (field, value) = parseConnect(input)
            ?: error("That is not a connect link or code.")
        // Status and body are read together so a failure's reason from the body surfaces below.
        val body = buildJsonObject {
            put(field, JsonPrimitive(value))
            put("device", JsonPrimitive(Platform.deviceName))
            put("v", JsonPrimitive(3))
            // Both fields are left out on the first call, when neither is supplied.
            if (challenge != null) put("challenge", JsonPrimitive(challenge))
            if (emailCode != null) put("email_code", JsonPrimitive(emailCode))
        }.toString()
        val (status, raw) = portalHttp(connectMs = 15_000, requestMs = 40_000) { http ->
            val r = http.post("$baseUrl/api/activate") {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            r.status.value to r.bodyAsText()
        }
        // A blank or non-object body becomes an empty object, so the status check still runs and
        // falls back to the generic message.
        val json = runCatching { Json.parseToJsonElement(raw.ifBlank { "{}" }) as JsonObject }
            .getOrDefault(JsonObject(emptyMap()))
        // The portal's "error" text wins; without it, a 403 reads "Could not connect (403)."
        if (status !in 200..299) error(jsonString(json, "error") ?: "Could not connect ($status).")
        if (jsonString(json, "step") == "email") {
            // Minutes default to 10 when missing or not numeric.
            Activation.NeedEmailCode(
                challenge = jsonString(json, "challenge") ?: error("Unexpected answer from Acme Helpdesk."),
                email = jsonString(json, "email") ?: "your email",
                minutes = jsonString(json, "minutes")?.toIntOrNull() ?: 10,
            )
        } else {
            val userId = jsonString(json, "user_id") ?: error("Unexpected answer from Acme Helpdesk.")
            // A returned access token takes precedence; the password is read only when the token
            // is absent.
            val token = jsonString(json, "access_token")
            if (token != null) {
                // Adopt the returned access token.
                Activation.Connected(signInWithToken(token).getOrThrow())
            } else {
                // No token: log in with the returned password.
                val password = jsonString(json, "password") ?: error("Unexpected answer from Acme Helpdesk.")
                val auth = MatrixClientAuthProviderData.classicLoginWithPassword(
                    baseUrl = baseUrl,
                    identifier = IdentifierType.User(userId),
                    password = password,
                    deviceName = Platform.deviceName,
                ).getOrThrow()
                // This runs only after the password login succeeded, so a failed login leaves the
                // current client untouched.
                wipe()
                val c = create(auth).getOrThrow()
                c.startSync()
                // Stored only once startSync has returned.
                client = c
                Activation.Connected(c)
            }
        }
    }
}
