package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.store.Room
import de.connect2x.trixnity.client.store.type
import de.connect2x.trixnity.client.user
import de.connect2x.trixnity.clientserverapi.model.user.ProfileField
import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.events.m.room.CreateEventContent
import de.connect2x.trixnity.core.model.events.m.room.MemberEventContent
import de.connect2x.trixnity.core.model.events.m.room.Membership
import kotlinx.coroutines.flow.first

object Session {
    private val PRIVATE_ID = RoomId("!private:chat.example")
    private var heldBack: Set<String> = emptySet()

    suspend fun privateChats(
        c: MatrixClient,
        rooms: List<Room>,
        companies: List<Company>,
    ): Pair<Company?, List<DmRequest>> {
        // a loose room is neither a space, a support room, a company room nor held back
        val companyRooms = companies.flatMap { it.channels.map { ch -> ch.roomId } + it.spaceId }.toSet()
        val held = heldBack()
        val loose = rooms.filter { r ->
            r.type != CreateEventContent.RoomType.Space &&
                !SUPPORT_ROOM_TYPES.contains(r.type?.name) &&
                r.roomId !in companyRooms &&
                r.roomId.full !in held
        }

        val chats = loose
            .filter { it.membership == Membership.JOIN }
            .mapNotNull { r ->
                // the peer is the first hero besides us; failing that, and only for a room
                // that maps to a company, any other member of the room
                val peer = r.name?.heroes?.firstOrNull { it != c.userId }
                    ?: run {
                        // Only rooms that map to a company may fall back to the member list, so
                        // other rooms without a hero are dropped.
                        if (dmCompany(c, r.roomId).isEmpty()) return@mapNotNull null
                        try {
                            c.user.getAll(r.roomId).first().keys.firstOrNull { it != c.userId }
                        } catch (_: Throwable) { null }
                    } ?: return@mapNotNull null
                val peerUser = try { c.user.getById(r.roomId, peer).first() } catch (_: Throwable) { null }
                // a peer that had joined before leaving has left; otherwise the invite was declined
                val state = when (peerUser?.event?.content?.membership) {
                    Membership.JOIN -> "open"
                    // A peer with no member event, or whose lookup failed, counts as still
                    // waiting.
                    Membership.INVITE, null -> "waiting"
                    else -> if ((peerUser?.event?.unsigned?.previousContent as? MemberEventContent)
                            ?.membership == Membership.JOIN) "left" else "declined"
                }
                // prefer a display name over the localpart: member name, member event, profile
                val ev = peerUser?.event?.content
                // A member name starting with "@" is taken as a raw user ID and skipped in favour
                // of a real display name.
                val peerName = peerUser?.name
                    ?.takeIf { !it.startsWith("@") }
                    ?: ev?.displayName
                    ?: try {
                        c.api.user.getProfileField(peer, ProfileField.DisplayName.Key).getOrThrow().value
                    } catch (_: Throwable) { null }
                    ?: peer.localpart
                // A room with no relevant event gets timestamp 0, so it sorts after every dated
                // chat.
                Channel(
                    r.roomId,
                    peerName,
                    r.lastRelevantEventTimestamp?.toEpochMilliseconds() ?: 0L,
                    r.lastRelevantEventId,
                    state,
                    peer,
                    dmCompany(c, r.roomId),
                )
            }

        // pending DM invites become requests
        val requests = loose
            .filter { it.membership == Membership.INVITE }
            .mapNotNull { r ->
                val me = try { c.user.getById(r.roomId, c.userId).first() } catch (_: Throwable) { null }
                // the inviter, else another hero; without either the room is skipped
                val inviter = me?.event?.sender ?: r.name?.heroes?.firstOrNull { it != c.userId }
                    ?: return@mapNotNull null
                val who = try { c.user.getById(r.roomId, inviter).first()?.name } catch (_: Throwable) { null }
                DmRequest(r.roomId, inviter, who ?: inviter.localpart,
                    me?.event?.originTimestamp ?: 0L)
            }

        // The pseudo company exists only when there is at least one chat; pending requests are
        // returned even when it is null.
        val co = if (chats.isEmpty()) null else Company(
            PRIVATE_ID.full, "Private Messages", null, "normal",
            "", "#E9EDF3",
            chats.sortedByDescending { it.ts },
            pseudo = true,
        )
        // Newest requests come first; a request with no invite timestamp (0) sorts last.
        return co to requests.sortedByDescending { it.ts }
    }
}
