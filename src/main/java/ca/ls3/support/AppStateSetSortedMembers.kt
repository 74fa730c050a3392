/*
 * Replaces members on each call, sorting by Seen ordinal, then team before others (!team puts
 * false first), then lowercased name; e.g. equally seen team "Zed" precedes non-team "amy".
 */
package ca.ls3.support

import de.connect2x.trixnity.client.store.RoomUser
import de.connect2x.trixnity.client.store.UserPresence
import de.connect2x.trixnity.core.model.events.m.Presence
import de.connect2x.trixnity.core.model.events.m.room.Membership

// Keeps joined members (without the portal user), maps their presence and sorts them.
internal fun AppState.setSortedMembers(list: List<Pair<RoomUser, UserPresence?>?>) {
    // Null entries are dropped before filtering.
    members = list.filterNotNull().filter {
        val (u, _) = it
        // Only the exact portal localpart is excluded; other ls3- users stay.
        u.event.content.membership == Membership.JOIN && u.userId.localpart != "ls3-portal"
    }.map {
        val (u, presence) = it
        // Missing presence or any other state counts as Offline.
        val seen = when (presence?.presence) {
            Presence.ONLINE -> AppState.Seen.Online
            Presence.UNAVAILABLE -> AppState.Seen.Away
            else -> AppState.Seen.Offline
        }
        AppState.Member(
            id = u.userId,
            name = u.name,
            seen = seen,
            // team members have an "ls3-" localpart
            team = u.userId.localpart.startsWith("ls3-"),
            away = null,
        )
    }.sortedWith(compareBy<AppState.Member>({ it.seen.ordinal }, { !it.team }, { it.name.lowercase() }))
}
