package ca.ls3.softphone.ui

import ca.ls3.softphone.core.NetPortalClient
import ca.ls3.softphone.core.NetPortalException
import ca.ls3.softphone.core.PairedNetwork
import kotlinx.coroutines.withContext

/** Re-pull one controller's facility. Only updates when the user is still standing on this Place;
 *  an unlinked controller triggers [refresh]. */
internal suspend fun NetworkState.reloadPlaceInfo(client: NetPortalClient, net: PairedNetwork, id: Int, host: String) {
    // Committed only if openPlace still equals (host, id) once the IO call returns; an unlinked
    // controller refreshes even if the user has moved away.
    runCatching { withContext(Platform.io) { client.location(net.host, net.token, id) } }
        .onSuccess { loc -> if (openPlace == host to id) place = loc }
        .onFailure { e ->
            if ((e as? NetPortalException)?.unlinked == true) refresh()
            else if (openPlace == host to id) placeError = e.message ?: "Could not open this facility."
        }
}
