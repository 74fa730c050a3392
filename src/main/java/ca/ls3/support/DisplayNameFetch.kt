/*
 * Fetches a user's display-name profile field while holding a permit from the caller's semaphore,
 * which bounds how many lookups run at once.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.clientserverapi.model.user.ProfileField
import de.connect2x.trixnity.core.model.UserId
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Returns null when the profile lookup fails. */
internal suspend fun fetchDisplayName(
    displayNameGate: Semaphore,
    client: MatrixClient,
    id: UserId,
): String? = displayNameGate.withPermit {
    // Errors thrown here, including from getOrThrow, become null instead of propagating.
    runCatching {
        client.api.user.getProfileField(id, ProfileField.DisplayName.Key).getOrThrow().value
    }.getOrNull()
}
