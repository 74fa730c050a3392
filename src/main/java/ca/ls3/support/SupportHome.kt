/*
 * Describes one home device: identity, firmware, online state, a latency that may be null,
 * location, its units and its problems.
 */
package ca.ls3.support

data class SupportHome(
    val serial: String,
    val mac: String,
    val firmware: String,
    val online: Boolean,
    val latencyMs: Int?,
    val city: String,
    val region: String,
    val units: List<SupportUnit>,
    val problems: List<String>,
)
