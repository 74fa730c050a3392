/*
 * Redeems a pairing code off the main thread and, on success, stores the network under its host
 * with the granted token and a company name, then calls onResult(null), notifies and refreshes;
 * failures reach onResult as a message.
 */
package ca.ls3.softphone.ui

import ca.ls3.softphone.core.NetPortalClient
import ca.ls3.softphone.core.NetPortalException
import ca.ls3.softphone.core.PairedNetwork
import ca.ls3.softphone.core.PairingCode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

/** Redeem a pairing code with the portal, then store the paired network. */
internal suspend fun NetworkState.pairNetwork(
    parsed: PairingCode,
    client: NetPortalClient,
    deviceName: String,
    onResult: (String?) -> Unit,
) {
    try {
        // Pair over the network off the main thread, then store and refresh.
        val res = withContext(Platform.io) { pairDevice(client, parsed, deviceName) }
        val granted = res.token
        // A missing or empty token counts as a refusal even when ok is true.
        if (res.ok && !granted.isNullOrEmpty()) {
            unlinked = false
            error = null
            val company =
                runCatching { withContext(Platform.io) { pingPairing(client, parsed, granted) }.user }.getOrNull().orEmpty()
            // Dropping entries with the same host means re-pairing replaces the old token rather
            // than adding a duplicate.
            val others = networks.filterNot { it.host == parsed.host }
            saveNetworks(others + PairedNetwork(parsed.host, granted, company))
            onResult(null)
            onPairingChanged()
            refreshNow()
        } else {
            onResult(res.error ?: "The portal refused the pairing code.")
        }
    } catch (e: NetPortalException) {
        onResult(e.message)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a pairing
        // error by the generic catch below.
        throw e
    } catch (e: Exception) {
        onResult(e.message ?: "The pairing did not go through.")
    }
}
