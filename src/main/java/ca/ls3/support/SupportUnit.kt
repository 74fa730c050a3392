package ca.ls3.support

/** One unit of a support device, shown live and never persisted. */
data class SupportUnit(
    val name: String,
    val role: String,
    val online: Boolean,
    val linkRssi: Int?,
    val clients: Int?,
    val backhaul: String?,
)
