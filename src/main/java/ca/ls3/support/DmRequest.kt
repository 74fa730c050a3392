package ca.ls3.support

import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.UserId

/** A direct-message request from a user. */
data class DmRequest(
    val roomId: RoomId,
    val from: UserId,
    /** Name of the sender. */
    val fromName: String,
    val time: Long,
    /** The sender's company, empty if not known. */
    val company: String = "",
)
