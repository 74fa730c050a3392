package ca.ls3.support

import de.connect2x.trixnity.core.model.UserId

/** Who a direct message from the person menu goes to. */
sealed class DmTarget {
    data class Reply(val userId: UserId) : DmTarget()
}
