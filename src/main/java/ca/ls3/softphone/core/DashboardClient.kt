package ca.ls3.softphone.core

import java.net.URLEncoder
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// The team board as the PBX sends it. Times are ISO offset date-times; waits and durations are
// seconds at the time of the read (tick them forward with [ticked]). An optional block the PBX
// leaves out is null, which is not the same as an empty one.

@Serializable
data class TeamBoard(
    val board: Boolean = false,
    val company: PbxCompany? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    val blocks: BoardBlocks = BoardBlocks(),
)

@Serializable
data class BoardBlocks(
    val stats: BoardStats = BoardStats(),
    val queued: List<QueuedCall> = emptyList(),
    val active: List<ActiveCall> = emptyList(),
    val missed: List<MissedCall>? = null,
    val today: TodayCalls? = null,
    val extensions: List<BoardExtension>? = null,
    val parked: List<ParkedCall>? = null,
    val issues: IssuesBlock? = null,
    val callers: List<CallerRow>? = null,
)

@Serializable
data class BoardStats(
    val waiting: Int = 0,
    @SerialName("longest_wait") val longestWait: Int = 0,
    val online: Int? = null,
    @SerialName("total_extensions") val totalExtensions: Int? = null,
    @SerialName("on_calls") val onCalls: Int = 0,
    val missed: Int? = null,
    @SerialName("today_calls") val todayCalls: Int? = null,
    val parked: Int? = null,
)

@Serializable
data class BoardCustomer(val id: Int, val name: String, val url: String? = null)

/** The customers the PBX knows for one caller. */
@Serializable
data class CallerCustomers(val customers: List<BoardCustomer> = emptyList())

@Serializable
data class QueuedCall(
    val caller: String = "", @SerialName("caller_name") val callerName: String = "", val queue: String = "",
    val position: Int = 0, val wait: Int = 0, val customers: List<BoardCustomer> = emptyList(),
)

@Serializable
data class ActiveCall(
    val sip: String, val name: String = "", val other: String = "", val direction: String = "",
    val duration: Int = 0, val customers: List<BoardCustomer> = emptyList(),
)

@Serializable
data class MissedCall(
    val uniqueid: String, val caller: String = "", @SerialName("caller_name") val callerName: String = "",
    val time: String = "", val wait: Int = 0, val customers: List<BoardCustomer> = emptyList(),
)

/** Today's calls per hour, in all and per queue. */
@Serializable
data class TodayCalls(val labels: List<String> = emptyList(), val data: List<Int> = emptyList(), val queues: List<QueueSeries> = emptyList())

@Serializable
data class QueueSeries(val name: String, val total: Int = 0, val color: String = "", val data: List<Int> = emptyList())

@Serializable
data class BoardExtension(val number: String, val name: String = "", val registered: Boolean = false, val status: String = "")

@Serializable
data class ParkedCall(
    val slot: String, val caller: String = "", @SerialName("caller_name") val callerName: String = "",
    @SerialName("parked_by") val parkedBy: String = "", val duration: Int = 0,
)

/** Why people called: the top reasons, and how many more reasons there are. */
@Serializable
data class IssuesBlock(val sorted: Int = 0, val more: Int = 0, val reasons: List<IssueReason> = emptyList())

@Serializable
data class IssueReason(val name: String, val calls: Int = 0, val usual: Double = 0.0, val spike: Boolean = false)

@Serializable
data class ReasonCount(val name: String, val calls: Int = 0)

@Serializable
data class CallerRow(
    val number: String, val name: String = "", val calls: Int = 0, val reached: Int = 0, val missed: Int = 0,
    val last: String? = null, val reasons: List<ReasonCount> = emptyList(),
)

/** The Issues drill-down; [calls] are the calls of [reason] when one was asked for. */
@Serializable
data class IssuesAnswer(
    val range: String = "", val sorted: Int = 0, val reasons: List<IssueReason> = emptyList(),
    val reason: String? = null, val calls: List<IssueCall> = emptyList(),
)

@Serializable
data class IssueCall(
    val uniqueid: String = "", val time: String = "", val caller: String = "", val agent: String = "",
    val category: String = "", val summary: String = "", val resolution: Int? = null,
)

/** The Callers drill-down; [calls] are the calls of [number] when one was asked for. */
@Serializable
data class CallersAnswer(
    val range: String = "", val callers: List<CallerRow> = emptyList(),
    val number: String? = null, val calls: List<CallerCall> = emptyList(),
)

@Serializable
data class CallerCall(
    val time: String = "", val reached: Boolean = false, val state: String = "", val agent: String = "",
    val reason: String = "", val summary: String = "",
)

/** The team board of one line's PBX. Blocking calls; failures throw [ChatHttpError]. */
class DashboardClient(transport: ChatTransport, baseUrl: String, credential: String) {
    private val api = PbxApi(transport, baseUrl, credential)

    /** The board, or null when this PBX has none. */
    fun board(): TeamBoard? = try {
        api.read<TeamBoard>("dashboard").takeIf { it.board }
    } catch (e: ChatHttpError) {
        if (e.status == 404) null else throw e
    }

    /** Call reasons over [range] ("today", "week", "month"), with the calls of [reason] if given. */
    fun issues(range: String, reason: String? = null): IssuesAnswer =
        api.read("issues?range=${enc(range)}" + (reason?.let { "&reason=${enc(it)}" } ?: ""))

    /** Who called over [range], with the calls of [number] if given. */
    fun callers(range: String, number: String? = null): CallersAnswer =
        api.read("callers?range=${enc(range)}" + (number?.let { "&number=${enc(it)}" } ?: ""))

    /** The customers the PBX knows for the caller [number]. */
    fun customers(number: String): List<BoardCustomer> = api.read<CallerCustomers>("customers?number=${enc(number)}").customers

    /** Marks the missed call [uniqueid] as dealt with. */
    fun ack(uniqueid: String) {
        api.post("missed/ack", buildJsonObject { put("uniqueid", uniqueid) })
    }

    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)
}
