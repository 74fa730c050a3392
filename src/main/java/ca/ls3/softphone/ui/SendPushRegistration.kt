package ca.ls3.softphone.ui

import ca.ls3.softphone.core.NetPortalClient
import ca.ls3.softphone.core.PairedNetwork

/** Register a push target with a paired network. */
internal fun sendPushRegistration(client: NetPortalClient, n: PairedNetwork, kind: String, target: String) {
    // Runs on the calling thread, with the token saved at pairing.
    client.registerPush(n.host, n.token, kind, target)
}
