package ca.ls3.support

/** A SIP account the portal profile hands to the softphone. */
data class SipAccount(
    val label: String,
    val server: String,
    val port: Int,
    val extension: String,
    val password: String,
)
