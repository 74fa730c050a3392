package ca.ls3.support

import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.UserId

/**
 * A chat room. [dm] is the room's DM kind ("" for plain channels).
 * [locked] marks the room as locked.
 */
data class Channel(
    val roomId: RoomId,
    val name: String,
    val lastActivity: Long,
    val lastEventId: String?,
    val dm: String = "",
    /** The other user of a 1:1 room, if any. */
    val peer: UserId? = null,
    /** Company context of the room ("" when none). */
    val company: String = "",
    /** The section the room is listed under. */
    val section: String = "",
    val locked: Boolean = false,
    /** The group name of the room. */
    val group: String = "",
)
