/*
 * STAND-IN for the network portal (the monitoring service devices pair with), not the real one:
 * the device API the app's NetPortalClient calls. One company's networks, places and devices
 * up/down/pending; a device going down opens an alert, coming back up resolves it. One-time
 * pairing codes and grant tickets issue device tokens (revocable through [NetPortal.revoke]).
 * State is read from stubs/data/netportal.json at start and changed by every write.
 */
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO

@Serializable class PortalDevice(val id: Int, val name: String, var state: String = "up", val critical: Boolean = false)
@Serializable class PortalSample(val at: Long, val down: Double, val up: Double, val latency: Int)
@Serializable class PortalPlace(val id: Int, val name: String, val devices: List<PortalDevice>, val photos: List<Int> = emptyList(), val samples: List<PortalSample> = emptyList())
@Serializable class PortalNetwork(val id: Int, val name: String, val places: List<PortalPlace>)
@Serializable class PortalAlert(
    val id: Int, val device: Int, val title: String, val level: String = "warning",
    @SerialName("opened_at") val openedAt: Long, var acknowledged: Boolean = false,
    var note: String? = null, var by: String? = null, var resolved: Boolean = false,
)
@Serializable class DeviceToken(val token: String, val name: String, val platform: String, var revoked: Boolean = false, val push: MutableMap<String, String> = mutableMapOf())
@Serializable class PortalState(
    val company: String, val codes: MutableList<String>, val tickets: List<String>, val networks: List<PortalNetwork>,
    val alerts: MutableList<PortalAlert> = mutableListOf(), val tokens: MutableList<DeviceToken> = mutableListOf(),
    val images: Map<Int, String> = emptyMap(),
)

class NetPortal(val state: PortalState) {
    private val places get() = state.networks.flatMap { n -> n.places.map { n to it } }
    private val devices get() = places.flatMap { (n, p) -> p.devices.map { Triple(n, p, it) } }
    private val unresolved get() = state.alerts.filter { !it.resolved }

    /** The portal stops recognising [token]. */
    fun revoke(token: String) = synchronized(state) { state.tokens.filter { it.token == token }.forEach { it.revoked = true } }

    /** Sets a device "up", "down" or "pending": going down opens an alert, coming back up resolves its alerts. */
    fun setDevice(id: Int, to: String) = synchronized(state) {
        val d = devices.first { it.third.id == id }.third
        if (to == "down" && d.state != "down") state.alerts += PortalAlert(
            (state.alerts.maxOfOrNull { it.id } ?: 0) + 1, id, "${d.name} is down",
            if (d.critical) "critical" else "warning", Instant.now().epochSecond,
        )
        if (to == "up") state.alerts.filter { it.device == id && it.level != "info" }.forEach { it.resolved = true }
        d.state = to
    }

    private fun alertJson(a: PortalAlert) = buildJsonObject {
        val (_, p, d) = devices.first { it.third.id == a.device }
        put("id", a.id); put("title", a.title); put("device", d.name); put("critical", a.level == "critical")
        put("acknowledged", a.acknowledged); put("location", p.name); put("opened_at", a.openedAt)
    }

    private fun counts(list: List<PortalDevice>) = Triple(list.size, list.count { it.state == "down" }, list.count { it.state == "pending" })

    private fun issue(name: String, platform: String): String =
        UUID.randomUUID().toString().also { state.tokens += DeviceToken(it, name, platform) }

    /** A computed answer about one alert, or about the networks (or the one the prompt names). */
    private fun answer(prompt: String, alertId: Int?): String? {
        if (alertId != null) {
            val a = unresolved.firstOrNull { it.id == alertId } ?: return null
            val (n, p, d) = devices.first { it.third.id == a.device }
            return "${a.title} at ${p.name} (${n.name}), open since ${Instant.ofEpochSecond(a.openedAt)}. ${d.name} is ${d.state}. " +
                if (a.acknowledged) "Acknowledged by ${a.by}: ${a.note.orEmpty()}" else "Not acknowledged yet."
        }
        val named = devices.filter { (n, p, _) -> prompt.contains(n.name, true) || prompt.contains(p.name, true) }
        val scope = named.ifEmpty { devices }
        val (total, down, pending) = counts(scope.map { it.third })
        val open = unresolved.filter { a -> a.level != "info" && scope.any { it.third.id == a.device } }
        return (listOf("${named.firstOrNull()?.first?.name ?: state.company}: $total devices, $down down, $pending pending.") +
            scope.filter { it.third.state == "down" }.map { (_, p, d) -> "${d.name} at ${p.name} is down." } +
            "${open.size} open alerts, ${open.count { !it.acknowledged }} not acknowledged.").joinToString(" ")
    }

    fun service(port: Int) = StubService("netportal", port) {
        routing {
            post("/api/device/pair") {
                val b = body()
                val token = synchronized(state) { if (state.codes.remove(b.str("code"))) issue(b.str("device_name"), b.str("platform")) else null }
                    ?: return@post refuse(HttpStatusCode.BadRequest, "That pairing code is unknown or was already used.")
                ok(buildJsonObject { put("ok", true); put("token", token); put("company", state.company) })
            }
            post("/api/device/grant") {
                val b = body()
                val token = synchronized(state) { if (b.str("ticket") in state.tickets) issue(b.str("device_name"), b.str("platform")) else null }
                    ?: return@post refuse(HttpStatusCode.BadRequest, "That grant ticket is not valid here.")
                ok(buildJsonObject { put("ok", true); put("token", token); put("company", state.company) })
            }
            get("/api/device/ping") { device() ?: return@get; ok(buildJsonObject { put("ok", true); put("user", state.company) }) }
            get("/api/device/alerts") {
                device() ?: return@get
                ok(synchronized(state) {
                    val (total, down, pending) = counts(devices.map { it.third })
                    val open = unresolved.filter { it.level != "info" }
                    buildJsonObject {
                        put("open", buildJsonArray { open.forEach { add(alertJson(it)) } })
                        put("acknowledged", buildJsonArray { open.filter { it.acknowledged }.forEach { add(alertJson(it)) } })
                        put("devices", buildJsonObject { put("total", total); put("down", down); put("pending", pending) })
                        put("informational", unresolved.count { it.level == "info" })
                    }
                })
            }
            post("/api/device/alerts/{id}/ack") {
                val who = device() ?: return@post
                val note = body().str("note")
                val id = call.parameters["id"]?.toIntOrNull()
                synchronized(state) { unresolved.firstOrNull { it.id == id }?.apply { acknowledged = true; this.note = note; by = who.name } }
                    ?: return@post refuse(HttpStatusCode.NotFound, "That alert is no longer open.")
                ok(buildJsonObject { put("ok", true) })
            }
            post("/api/device/ask") {
                device() ?: return@post
                val b = body()
                val reply = synchronized(state) { answer(b.str("prompt"), b["alert_id"]?.jsonPrimitive?.intOrNull) }
                    ?: return@post refuse(HttpStatusCode.NotFound, "That alert is no longer open.")
                ok(buildJsonObject { put("portal", state.company); put("answer", reply) })
            }
            get("/api/device/networks") {
                device() ?: return@get
                ok(synchronized(state) {
                    buildJsonObject {
                        put("company", state.company)
                        put("networks", buildJsonArray {
                            for (n in state.networks) add(buildJsonObject {
                                val (total, down, _) = counts(n.places.flatMap { it.devices })
                                val ids = n.places.flatMap { p -> p.devices.map { it.id } }
                                put("id", n.id); put("name", n.name); put("devices", total); put("down", down)
                                put("alerts", unresolved.count { it.level != "info" && it.device in ids })
                                put("locations", buildJsonArray {
                                    for (p in n.places) add(buildJsonObject {
                                        val (t, d, pe) = counts(p.devices)
                                        put("id", p.id); put("name", p.name); put("devices", t); put("down", d); put("pending", pe)
                                    })
                                })
                            })
                        })
                    }
                })
            }
            get("/api/device/locations/{id}") {
                device() ?: return@get
                val (n, p) = place() ?: return@get
                ok(buildJsonObject {
                    put("id", p.id); put("name", p.name); put("network", n.name)
                    put("devices", buildJsonArray { p.devices.forEach { add(buildJsonObject { put("id", it.id); put("name", it.name); put("state", it.state) }) } })
                    put("photos", buildJsonArray { p.photos.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } })
                })
            }
            get("/api/device/locations/{id}/dashboard") {
                device() ?: return@get
                val (_, p) = place() ?: return@get
                val range = call.request.queryParameters["range"] ?: "24h"
                val hours = range.dropLast(1).toLongOrNull()?.times(if (range.endsWith("d")) 24 else 1) ?: 24
                val since = (p.samples.maxOfOrNull { it.at } ?: 0) - hours * 3600
                ok(buildJsonObject {
                    put("range", range)
                    put("samples", json.encodeToJsonElement(ListSerializer(PortalSample.serializer()), p.samples.filter { it.at >= since }))
                })
            }
            get("/api/device/images/{id}") {
                device() ?: return@get
                val b64 = state.images[call.parameters["id"]?.toIntOrNull()]
                    ?: return@get refuse(HttpStatusCode.NotFound, "No such picture.")
                var bytes = Base64.getDecoder().decode(b64)
                if (call.request.queryParameters["thumb"] == "1") {
                    val img = ImageIO.read(bytes.inputStream())
                    val f = minOf(1.0, 64.0 / maxOf(img.width, img.height))
                    val small = BufferedImage(maxOf(1, (img.width * f).toInt()), maxOf(1, (img.height * f).toInt()), BufferedImage.TYPE_INT_RGB)
                    small.createGraphics().apply { drawImage(img, 0, 0, small.width, small.height, null); dispose() }
                    bytes = ByteArrayOutputStream().also { ImageIO.write(small, "png", it) }.toByteArray()
                }
                call.respondBytes(bytes, ContentType.Image.PNG)
            }
            post("/api/device/push") {
                val who = device() ?: return@post
                val b = body()
                synchronized(state) { if (b.str("target").isBlank()) who.push.remove(b.str("kind")) else who.push[b.str("kind")] = b.str("target") }
                ok(buildJsonObject { put("ok", true) })
            }
        }
    }

    /**
     * This machine's control, outside the portal's API: `POST /devices/{id}/{up|down|pending}` sets a device
     * through [setDevice] while the stand-ins run.
     */
    fun control(port: Int) = StubService("netportal control", port) {
        routing {
            post("/devices/{id}/{to}") {
                val id = call.parameters["id"]?.toIntOrNull()
                val to = call.parameters["to"].orEmpty()
                if (to !in listOf("up", "down", "pending") || synchronized(state) { devices.none { it.third.id == id } })
                    return@post refuse(HttpStatusCode.NotFound, "No such device or state.")
                setDevice(id!!, to)
                ok(buildJsonObject { put("ok", true) })
            }
        }
    }

    private suspend fun RoutingContext.body(): JsonObject = runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrDefault(JsonObject(emptyMap()))
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()
    private suspend fun RoutingContext.ok(o: JsonObject) = call.respondText(o.toString(), ContentType.Application.Json)
    private suspend fun RoutingContext.refuse(status: HttpStatusCode, why: String) =
        call.respondText(buildJsonObject { put("ok", false); put("error", why) }.toString(), ContentType.Application.Json, status)

    /** The caller's device token, or null after answering 401. */
    private suspend fun RoutingContext.device(): DeviceToken? {
        val t = call.request.headers["Authorization"]?.removePrefix("Bearer ")
        synchronized(state) { state.tokens.firstOrNull { it.token == t && !it.revoked } }?.let { return it }
        refuse(HttpStatusCode.Unauthorized, "This device is no longer paired with the portal.")
        return null
    }

    private suspend fun RoutingContext.place(): Pair<PortalNetwork, PortalPlace>? =
        places.firstOrNull { it.second.id == call.parameters["id"]?.toIntOrNull() }
            ?: run { refuse(HttpStatusCode.NotFound, "No such place."); null }

    companion object {
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        fun load(file: File) = NetPortal(json.decodeFromString(PortalState.serializer(), file.readText()))
    }
}
