package ca.ls3.softphone.ui

import ca.ls3.softphone.core.NetPortalClient
import ca.ls3.softphone.core.PairedNetwork
import kotlinx.coroutines.withContext

/** Hand one push target to every paired controller in turn, then report the first failure (if any) to [onDone]. */
internal suspend fun NetworkState.registerPushTarget(client: NetPortalClient, nets: List<PairedNetwork>, kind: String, target: String, onDone: (String?) -> Unit) {
    // Each controller gets its own runCatching, so one failure never skips the rest; an empty list
    // reports null.
    val failures = nets.mapNotNull { n -> runCatching { withContext(Platform.io) { client.registerPushTarget(n.host, n.token, kind, target) } }.exceptionOrNull() }
    onDone(failures.firstOrNull()?.message)
}
