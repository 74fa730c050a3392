package ca.ls3.support

import de.connect2x.trixnity.core.model.RoomId

/** A peer ringing us: the room, the caller, the call details and when it arrived. */
data class Ringing(
    val room: RoomId,
    val from: String,
    val call: CallInfo,
    val at: Long,
    val group: String = "",
)
