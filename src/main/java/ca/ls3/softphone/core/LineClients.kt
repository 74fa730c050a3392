package ca.ls3.softphone.core

import java.net.URLEncoder
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A line's Do Not Disturb on the PBX: [set] false means the PBX keeps none for it. */
@Serializable
data class DndState(val set: Boolean = false, val everywhere: Boolean = false)

/** Do Not Disturb on every device of one line. Blocking calls; failures throw [ChatHttpError]. */
class DndClient(transport: ChatTransport, baseUrl: String, credential: String) {
    private val api = PbxApi(transport, baseUrl, credential)

    fun current(): DndState = api.read("dnd")

    /** Whether Do Not Disturb is on for every device of the line. */
    fun all(): Boolean = current().everywhere

    /** Turns it on or off everywhere; returns the state the PBX then holds. */
    fun setAll(on: Boolean): Boolean =
        pbxJson.decodeFromString<DndState>(api.post("dnd", buildJsonObject { put("everywhere", on) })).everywhere
}

/** Who answered a queue call; null when nobody did or the PBX does not know. */
@Serializable
data class CallOutcome(@SerialName("answered_by") val answeredBy: String? = null)

/** What became of calls on one line's PBX. */
class CallOutcomeClient(transport: ChatTransport, baseUrl: String, credential: String) {
    private val api = PbxApi(transport, baseUrl, credential)

    /** The outcome of the call from [number] that reached this phone at [atEpochSeconds]. */
    fun outcome(number: String, atEpochSeconds: Long): CallOutcome =
        api.read("outcome?number=${URLEncoder.encode(number, Charsets.UTF_8)}&at=$atEpochSeconds")
}

/**
 * Which calls to ask about now. A call is asked at once, then again after a wait that doubles
 * each time (one minute up to an hour); with the Recents screen open, anything not asked in the
 * last [OPENED_GAP_MS] is due. Calls that stop being candidates are forgotten.
 */
class OutcomeAsks {
    private class Asked(val at: Long, val times: Int)
    private val asked = mutableMapOf<Any?, Asked>()

    @Synchronized
    fun <T> due(candidates: List<T>, now: Long, opened: Boolean): List<T> {
        asked.keys.retainAll(candidates.toSet())
        return candidates.filter { c ->
            val a = asked[c]
            val wait = if (a == null) 0L else if (opened) OPENED_GAP_MS else FIRST_WAIT_MS shl minOf(a.times - 1, 6)
            (a == null || now - a.at >= minOf(wait, MAX_WAIT_MS)).also { if (it) asked[c] = Asked(now, (a?.times ?: 0) + 1) }
        }
    }

    private companion object {
        const val OPENED_GAP_MS = 15_000L
        const val FIRST_WAIT_MS = 60_000L
        const val MAX_WAIT_MS = 3_600_000L
    }
}

/** How today went in one company: calls so far, answered, missed, and waiting now. */
@Serializable
data class DayCalls(val calls: Int = 0, val answered: Int = 0, val missed: Int = 0, val waiting: Int = 0)
