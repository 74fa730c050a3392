package ca.ls3.softphone.ui

import ca.ls3.softphone.core.AlertsResponse
import ca.ls3.softphone.core.NetPortalClient
import ca.ls3.softphone.core.PairedNetwork

/** Fetch a paired network's alerts. */
internal fun fetchAlerts(client: NetPortalClient, net: PairedNetwork): AlertsResponse =
    client.alerts(net.host, net.token)
