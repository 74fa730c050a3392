package ca.ls3.support

import de.connect2x.trixnity.core.model.RoomId

/** One support session in the user's roster. */
data class SupportSession(
    val id: Int,
    val room: RoomId,
    val provider: String,
    val label: String,
    val name: String,
    val serial: String,
    val mac: String,
    val city: String,
    val region: String,
    val status: String,
    val assigned: String?,
    val mine: Boolean,
    val updated: Long,
    val since: Long,
    val openRequest: Pair<Int, String>?,
    val relay: Boolean = false,
    val account: String = "",
    val assignable: Boolean = false,
    val review: String = "",
)
