package ca.ls3.softphone.ui

import ca.ls3.softphone.core.NetAlert
import ca.ls3.softphone.core.NetPortalClient
import ca.ls3.softphone.core.PairedNetwork

/** Acknowledges [alert] with [note] on the portal of [net]. */
internal suspend fun acknowledgeAlert(
    client: NetPortalClient,
    net: PairedNetwork,
    alert: NetAlert,
    note: String,
): Boolean = client.acknowledge(net.host, net.token, alert.id, note)
