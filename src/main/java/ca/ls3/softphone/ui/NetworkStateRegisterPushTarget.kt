package ca.ls3.softphone.ui

import ca.ls3.softphone.core.NetPortalClient
import ca.ls3.softphone.core.PairedNetwork
import kotlinx.coroutines.withContext

/** Hand one push target to every paired controller in turn, then report the first failure (empty if none) to [onDone]. */
internal suspend fun NetworkState.registerPushTargets(nets: List<PairedNetwork>, onDone: (String) -> Unit, client: NetPortalClient, kind: String, target: String) {
    // Each controller gets its own runCatching, so one failure never skips the rest; an empty list
    // reports an empty message.
    val failures = nets.mapNotNull { n -> runCatching { withContext(Platform.io) { sendPushRegistration(client, n, kind, target) } }.exceptionOrNull() }
    onDone(failures.firstOrNull()?.let { it.message ?: "Could not register for alerts." }.orEmpty())
}
