package ca.ls3.softphone.ui

import ca.ls3.softphone.core.NetGrant
import ca.ls3.softphone.core.StoredAccount

/** A portal profile: features, accounts and network grants. */
data class PortalProfile(
    val features: Set<String>,
    val accounts: List<StoredAccount>,
    val fresh: Boolean,
    val managed: Boolean = false,
    /** The network grant list; null when absent. */
    val network: List<NetGrant>? = null,
)
