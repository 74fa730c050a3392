package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.clientserverapi.model.user.ProfileField
import kotlinx.coroutines.flow.collectLatest

// Observes the current user's display name and stores it as the user name.

internal suspend fun AppState.observeDisplayName(client: MatrixClient) {
    // Suspends while the flow runs; a null profile or missing name keeps the previous userName.
    client.profile.collectLatest { profile ->
        profile?.get(ProfileField.DisplayName.Key)?.value
            ?.let { userName = it }
    }
}
