package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.user
import de.connect2x.trixnity.core.model.UserId
import de.connect2x.trixnity.core.model.events.m.room.Membership
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Semaphore

internal suspend fun AppState.loadPeopleFor(client: MatrixClient, only: Company?) {
    val found = LinkedHashMap<UserId, AppState.Person>()
    // Staff accounts are recognised by their localpart prefix.
    var iAmStaff = client.userId.localpart.startsWith("ls3-") || client.userId.localpart.startsWith("ls3staff-")
    for (co in if (only != null) listOf(only) else companies) {
        withTimeoutOrNull(15000) { checkCompany(client, co) }
        // One snapshot of every member of the company's space; any failure yields no members.
        val users = runCatching {
            client.user.getAll(co.spaceId).first().values.mapNotNull { it.first() }
        }.getOrDefault(emptyList())
        // An own display name that differs from userName also marks the viewer as staff.
        val selfUser = users.firstOrNull { it.userId == client.userId }
        val selfDisplayName = selfUser?.event?.content?.displayName
        if (selfDisplayName != null && selfDisplayName != userName) iAmStaff = true
        users.filter { it.event.content.membership == Membership.JOIN && it.userId != client.userId && it.userId.localpart != "ls3-portal" }
            .forEach { u ->
                // A member of several companies gets them appended to `where`.
                found[u.userId] = found[u.userId]?.copy(where = "${found[u.userId]!!.where}, ${co.name}")
                    ?: AppState.Person(
                        u.userId,
                        u.event.content.displayName ?: u.name,
                        co.name,
                        u.userId.localpart.startsWith("ls3-"),
                        spaceSlug = co.spaceId,
                    )
            }
    }
    val realNames: Map<UserId, String?> =
        withTimeoutOrNull(15000) { lookupDisplayNames(found, Semaphore(8), client) } ?: emptyMap()
    people = found.values.map { pr ->
        val own = realNames[pr.id]?.ifBlank { null }
        val name  = own ?: pr.name
        // Staff see the space display name beside the member's own name when they differ.
        val altName = if (iAmStaff && pr.name != name) pr.name else ""
        pr.copy(name = name, altName = altName)
    }.sortedWith(compareBy({ !it.team }, { it.name.lowercase() }))
}
