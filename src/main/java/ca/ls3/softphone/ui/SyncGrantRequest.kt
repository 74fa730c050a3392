package ca.ls3.softphone.ui

import ca.ls3.softphone.core.GrantResponse
import ca.ls3.softphone.core.NetGrant
import ca.ls3.softphone.core.NetPortalClient

/** Requests a grant from the portal for a network grant's host and ticket. */
internal suspend fun grantRequest(
    client: NetPortalClient, grant: NetGrant, deviceName: String,
): GrantResponse = client.grant(
    grant.host, grant.ticket,
    deviceName, getUpdateCheckPlatform(),
)
