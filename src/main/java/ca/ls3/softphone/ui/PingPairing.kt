package ca.ls3.softphone.ui

import ca.ls3.softphone.core.NetPortalClient
import ca.ls3.softphone.core.PairingCode
import ca.ls3.softphone.core.PingResponse

/** Pings the portal at [parsed]'s host with the [granted] token. */
internal suspend fun pingPairing(client: NetPortalClient, parsed: PairingCode, granted: String): PingResponse =
    client.ping(parsed.host, granted)
