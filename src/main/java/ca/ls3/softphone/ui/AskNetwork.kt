package ca.ls3.softphone.ui

import ca.ls3.softphone.core.AskResponse
import ca.ls3.softphone.core.NetPortalClient
import ca.ls3.softphone.core.NetPortalException
import ca.ls3.softphone.core.NetPortalStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

/**
 * Sends [prompt] about [alertId] to the portal and hands either the answer or an error message
 * to [onResult].
 */
internal suspend fun askNetwork(
    client: NetPortalClient,
    store: NetPortalStore,
    token: String,
    prompt: String,
    alertId: Int,
    onResult: (AskResponse?, String?) -> Unit,
) {
    try {
        val answer = withContext(Platform.io) { client.ask(store.host, token, prompt, alertId) }
        onResult(answer, null)
    } catch (e: NetPortalException) {
        // Must stay before the general catch, which would otherwise also take portal errors; their
        // own message is passed through.
        onResult(null, e.message)
    } catch (e: CancellationException) {
        // A cancelled caller stops here rather than hearing of an error.
        throw e
    } catch (e: Exception) {
        // Other failures fall back to a fixed message when the exception carries none.
        onResult(null, e.message ?: "The portal did not answer.")
    }
}
