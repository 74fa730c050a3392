package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.clientserverapi.model.user.ProfileField
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sender-bubble → DM. Looks up the sender's display name before opening the DM, and falls back
 * to the sender name we already have on timeout, error or a blank result.
 */
internal suspend fun startSenderDm(
    message: Message,
    state: AppState,
    home: String,
    client: MatrixClient,
) {
    // Capped at five seconds; a timeout, a failed request or a blank name all fall back to
    // message.senderName.
    val label =
        withTimeoutOrNull(5_000) {
            // A failure result from getOrThrow becomes null here instead of propagating.
            runCatching {
                    client
                        .api
                        .user
                        .getProfileField(message.sender, ProfileField.DisplayName.Key)
                        .getOrThrow()
                        .value
                }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
        } ?: message.senderName
    // Busy flag and company filter are cleared before the DM opens.
    state.busy = false
    state.dmPickerCompany = null
    state.startDm(
        AppState.Person(
            id = message.sender,
            name = label,
            title = "",
            team = message.sender.localpart.startsWith("ls3-"),
            home = home,
        )
    )
}
