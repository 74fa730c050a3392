package ca.ls3.softphone.ui

import ca.ls3.softphone.core.NetPortalClient
import ca.ls3.softphone.core.NetworksResponse
import ca.ls3.softphone.core.PairedNetwork

/** Fetches the networks of [net] from the portal. */
internal suspend fun loadNetworks(client: NetPortalClient, net: PairedNetwork): NetworksResponse =
    client.networks(net.host, net.token)
