package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.user
import kotlinx.coroutines.flow.first

// The sender counts as a colleague only when they are joined to one of the companies' spaces and
// neither they nor this user has power level 90 or more there. A failed lookup counts as no.
internal suspend fun AppState.isColleague(client: MatrixClient, did: DmRequest): Boolean {
    for (c in companies) {
        try {
            // getOrThrow sends a failed members request into the catch, so this space is skipped
            // rather than counted.
            val joined = client.api.room.getJoinedMembers(c.spaceId).getOrThrow().joined
            if (!joined.containsKey(did.from)) continue
            // Reads one value from the power level flow.
            val senderLevel = client.user.getPowerLevel(c.spaceId, did.from).first()
            if (senderLevel >= 90L) continue // sender is an admin in this space: never auto-accept
            val ourLevel = client.user.getPowerLevel(c.spaceId, client.userId).first()
            if (ourLevel < 90L) return true // fellow non-admin member of this space
        } catch (e: Throwable) {
            // lookup failed in this space; keep scanning, never default to accepting
        }
    }
    // Reached when no space qualifies, including when companies is empty.
    return false
}
