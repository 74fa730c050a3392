package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.core.model.UserId
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Starts a profile fetch for every found user, bounded by [displayNameGate],
 * and awaits each one in turn before returning the collected names.
 */
internal suspend fun lookupDisplayNames(
    found: Map<UserId, AppState.Person>,
    displayNameGate: Semaphore,
    client: MatrixClient,
): Map<UserId, String?> = coroutineScope {
    // Every fetch starts before the first await, so they overlap up to the gate's permits. An
    // empty map gives an empty result.
    found.keys.map { id ->
        id to async { fetchDisplayName(displayNameGate, client, id) }
    }.associate { (id, deferred) -> id to deferred.await() }
}
