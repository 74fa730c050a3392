package ca.ls3.softphone.ui

import ca.ls3.softphone.core.NetPortalClient
import ca.ls3.softphone.core.PairResponse
import ca.ls3.softphone.core.PairingCode

/**
 * Pairs this device with the portal at [parsed]'s host using its pairing code.
 */
internal suspend fun pairDevice(
    client: NetPortalClient,
    parsed: PairingCode,
    deviceName: String,
): PairResponse = client.pair(parsed.host, parsed.code, deviceName, getUpdateCheckPlatform())
