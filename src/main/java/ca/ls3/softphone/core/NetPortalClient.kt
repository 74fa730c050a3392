package ca.ls3.softphone.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The network portal's device API at `https://<host>`. Every call blocks. */
class NetPortalClient(private val transport: NetPortalTransport) {

    /**
     * A null body lambda sends no body, which is how the GET requests are made. Transport failures
     * arrive as NetPortalException, while an answer that is not valid JSON for T throws from the
     * JSON decoder instead.
     */
    private inline fun <reified T> call(method: String, host: String, path: String, token: String?, noinline body: (JsonObjectBuilder.() -> Unit)? = null): T =
        json.decodeFromString(transport.request(method, "https://$host/api/device$path", body?.let { buildJsonObject(it).toString() }, token).decodeToString())

    /**
     * Even a 2xx answer fails here when it has ok false or an empty token; the portal's error text
     * is used when it gives one.
     */
    fun pair(host: String, code: String, deviceName: String, platform: String): PairResponse =
        call<PairResponse>("POST", host, "/pair", null) { put("code", code); put("device_name", deviceName); put("platform", platform) }
            .also { if (!it.ok || it.token.isEmpty()) throw NetPortalException(it.error ?: "The portal refused the pairing code.") }

    fun ping(host: String, token: String): PingResponse = call("GET", host, "/ping", token)

    /** Redeems a grant ticket from the support portal's profile. */
    fun grant(host: String, ticket: String, deviceName: String, platform: String): GrantResponse =
        call("POST", host, "/grant", null) { put("ticket", ticket); put("device_name", deviceName); put("platform", platform) }

    fun alerts(host: String, token: String): AlertsResponse = call("GET", host, "/alerts", token)

    /**
     * Ok.ok defaults to false, so an answer with no "ok" field counts as not acknowledged.
     */
    fun acknowledge(host: String, token: String, alertId: Int, note: String): Boolean =
        call<Ok>("POST", host, "/alerts/$alertId/ack", token) { put("note", note) }.ok

    /** [alertId] 0 means the question is not about an alert. */
    fun ask(host: String, token: String, prompt: String, alertId: Int): AskResponse =
        call("POST", host, "/ask", token) { put("prompt", prompt); if (alertId != 0) put("alert_id", alertId) }

    fun networks(host: String, token: String): NetworksResponse = call("GET", host, "/networks", token)

    fun location(host: String, token: String, id: Int): LocationResponse = call("GET", host, "/locations/$id", token)

    fun dashboard(host: String, token: String, id: Int, range: String): NetDashboard =
        call("GET", host, "/locations/$id/dashboard?range=$range", token)

    /**
     * Goes straight to the transport, so the answer's bytes are returned as they are and only the
     * status check applies.
     */
    fun image(host: String, token: String, id: Int, thumb: Boolean): ByteArray =
        transport.request("GET", "https://$host/api/device/images/$id" + if (thumb) "?thumb=1" else "", null, token)

    fun registerPush(host: String, token: String, kind: String, target: String) {
        // The returned ok flag is ignored; only exceptions from the transport or the decoder
        // signal a failure.
        call<Ok>("POST", host, "/push", token) { put("kind", kind); put("target", target) }
    }

    @kotlinx.serialization.Serializable
    private class Ok(val ok: Boolean = false)

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        private val payload = Regex("""(?:[a-z][a-z0-9+.-]*://)?([^/\s]+)/(?:pair\?code=)?([A-Za-z0-9-]+)/?""", RegexOption.IGNORE_CASE)

        /** `host[:port]/CODE`, optionally after a scheme, or `https://host/pair?code=CODE`. */
        fun parsePairingPayload(payload: String): PairingCode? =
            this.payload.matchEntire(payload.trim())?.destructured?.let { (host, code) -> PairingCode(host, code) }
    }
}
