package ca.ls3.softphone.ui

import ca.ls3.softphone.core.NetPortalClient
import ca.ls3.softphone.core.NetPortalException
import ca.ls3.softphone.core.PairedNetwork
import kotlinx.coroutines.withContext

/** Re-pull one controller's dashboard for this exact (Place, range) POV. Only commits when the user hasn't navigated away
 *  meanwhile; the Place itself ([place]) is untouched. An unlinked controller triggers [refresh]. */
internal suspend fun NetworkState.reloadDashInfo(client: NetPortalClient, net: PairedNetwork, id: Int, r: String, host: String) {
    // The reply arrives after the IO hop, so it is kept only if openPlace and dashRange still
    // match; errors need only the same Place, and unlinked refreshes regardless.
    runCatching { withContext(Platform.io) { client.dashboard(net.host, net.token, id, r) } }
        .onSuccess { d -> if (openPlace == host to id && dashRange == r) { dash = d; dashError = null } }
        .onFailure { e ->
            if ((e as? NetPortalException)?.unlinked == true) refresh()
            else if (openPlace == host to id) dashError = e.message ?: "Could not load this facility's internet line."
        }
}
