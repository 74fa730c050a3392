package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * A portal request that failed. [unlinked]: the portal no longer knows this device (its token
 * was revoked), as distinct from the portal being unreachable.
 */
class NetPortalException(override val message: String, val unlinked: Boolean = false) : Exception(message)

/** Carries the portal's requests; answers the body's bytes or throws [NetPortalException]. */
interface NetPortalTransport {
    fun request(method: String, url: String, body: String?, token: String?): ByteArray
}

/** A one-time pairing code and the portal host it was issued by. */
data class PairingCode(val host: String, val code: String)

@Serializable
data class PairResponse(val ok: Boolean = true, val token: String = "", val company: String = "", val error: String? = null)

/** [user]: the company the token is paired with. */
@Serializable
data class PingResponse(val user: String? = null)

@Serializable
data class GrantResponse(val ok: Boolean = true, val token: String? = null, val company: String = "")

/** A network the support portal's profile grants this device, redeemed with [ticket] at [host]. */
data class NetGrant(val host: String, val company: String, val ticket: String)

/** A portal this device watches; [managed] when a grant, not a pairing code, added it. */
@Serializable
data class PairedNetwork(val host: String, val token: String, val company: String = "", val managed: Boolean = false) {
    val label: String get() = company.ifBlank { host }
}

@Serializable
data class NetAlert(
    val id: Int,
    val title: String = "",
    val device: String? = null,
    @SerialName("critical") val isCritical: Boolean = false,
    val acknowledged: Boolean = false,
    val location: String? = null,
    @SerialName("opened_at") val openedAt: Long = 0,
    /** The host of the portal the alert came from, set by the caller. */
    @Transient val portalHost: String = "",
)

@Serializable
data class NetDevices(val total: Int = 0, val down: Int = 0, val pending: Int = 0)

/** [open] holds every unresolved alert, acknowledged or not; [acknowledged] those acknowledged. */
@Serializable
data class AlertsResponse(
    val open: List<NetAlert> = emptyList(),
    val acknowledged: List<NetAlert> = emptyList(),
    val devices: NetDevices = NetDevices(),
    val informational: Int = 0,
)

@Serializable
data class AskResponse(val portal: String = "", val answer: String = "")

@Serializable
data class NetLocation(val id: Int, val name: String = "", val devices: Int = 0, val down: Int = 0, val pending: Int = 0)

@Serializable
data class NetNetwork(
    val id: Int,
    val name: String = "",
    val devices: Int = 0,
    val down: Int = 0,
    val alerts: Int = 0,
    val locations: List<NetLocation> = emptyList(),
)

@Serializable
data class NetworksResponse(val company: String? = null, val networks: List<NetNetwork> = emptyList())

/** One device at a place; [state] is "up", "down" or "pending". */
@Serializable
data class NetDevice(val id: Int, val name: String = "", val state: String = "")

/** One place (facility): its devices and the ids of its pictures. */
@Serializable
data class LocationResponse(
    val id: Int,
    val name: String = "",
    val network: String = "",
    val devices: List<NetDevice> = emptyList(),
    val photos: List<Int> = emptyList(),
)

/** The place's internet line at one time (epoch seconds). */
@Serializable
data class NetSample(val at: Long, val down: Double = 0.0, val up: Double = 0.0, val latency: Int = 0)

@Serializable
data class NetDashboard(val range: String = "", val samples: List<NetSample> = emptyList())

private val networkList = ListSerializer(PairedNetwork.serializer())
private val listJson = Json { ignoreUnknownKeys = true }

fun encodeNetworks(list: List<PairedNetwork>): String = listJson.encodeToString(networkList, list)

/** The stored list; empty when blank or unreadable. */
fun decodeNetworks(json: String): List<PairedNetwork> =
    runCatching { listJson.decodeFromString(networkList, json) }.getOrDefault(emptyList())

/** An alert's identity across checks: its portal and id, never its acknowledgement. */
fun seenKey(alert: NetAlert): Int = (alert.portalHost + "|" + alert.id).hashCode()

/**
 * [openIds]: the keys now open; [fresh]: open, unacknowledged alerts not announced before;
 * [gone]: announced keys no longer open.
 */
data class AlertChange(val openIds: Set<Int>, val fresh: List<NetAlert>, val gone: Set<Int>)

fun diffAlerts(open: List<NetAlert>, announced: Set<Int>): AlertChange {
    val ids = open.mapTo(LinkedHashSet()) { seenKey(it) }
    return AlertChange(ids, open.filter { !it.acknowledged && seenKey(it) !in announced }, announced - ids)
}
