/*
 * Immutable value holding a feature name set, a SipAccount list and flags.
 */
package ca.ls3.support

/**
 * Only features and sip are required; network alone defaults to null, fresh to true.
 */
data class AppProfile(val features: Set<String>, val sip: List<SipAccount>, val fresh: Boolean = true,
        val managed: Boolean = false,
        val helpers: Set<String> = emptySet(),
        val calls: Set<String> = emptySet(),
        val meets: Set<String> = emptySet(),
        val network: List<NetTicket>? = null,
        val vpnDirect: List<String> = emptyList())
