package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.clientserverapi.client.MatrixClientAuthProviderData
import de.connect2x.trixnity.clientserverapi.client.classic
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Url
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.json.JsonObject

object Session {
    val baseUrl = Url("https://support.ls3solutions.ca")
    private var client: MatrixClient? = null

    /**
     * Auto-detect what was pasted:
     *  - a TOKEN from a /a/<token> link or a t=<token> query parameter -> ("token", token);
     *  - a readable 8-char code -> ("code", "XXXX-XXXX");
     *  - anything else -> null.
     */
    fun parseConnect(input: String): Pair<String, String>? {
        val s = input.trim()
        // Token links are matched before the code fallback, so a pasted link never gets read as a
        // code.
        Regex("""/a/([A-Za-z0-9_-]{20,80})""").find(s)?.let { return "token" to it.groupValues[1] }
        Regex("""[?&]t=([A-Za-z0-9_-]{20,80})""").find(s)?.let { return "token" to it.groupValues[1] }
        val codeChars = "ABCDEFGHJKMNPQRSTVWXYZ23456789"
        val u = s.uppercase()
        // Drops every other character, including separators and the letters I, L, O, U and digits
        // 0 and 1, so "abcd 2345" yields "ABCD-2345". Any input with exactly eight allowed
        // characters counts as a code.
        val code = u.filter { it in codeChars }
        return if (code.length == 8) "code" to (code.take(4) + "-" + code.drop(4)) else null
    }

    suspend fun signInWithToken(accessToken: String): Result<MatrixClient> = runCatching {
        wipe()
        val c = create(MatrixClientAuthProviderData.classic(baseUrl, accessToken)).getOrThrow()
        c.startSync()
        // The client is stored only after sync starts, so a failure never keeps it.
        client = c
        c
    }

    /**
     * Any failure, including a non-object body, returns "".
     */
    suspend fun accountState(userId: String): String = runCatching {
        portalHttp(10_000, 15_000) { http ->
            val resp = http.get("$baseUrl/api/app/account-state?user=${userId.encodeURLParameter()}")
            val obj = kotlinx.serialization.json.Json.parseToJsonElement(resp.bodyAsText()) as JsonObject
            (obj["state"] as? kotlinx.serialization.json.JsonPrimitive)?.content ?: ""
        }
    }.getOrDefault("")
}
