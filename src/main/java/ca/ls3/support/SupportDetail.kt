package ca.ls3.support

/**
 * Not a data class, so equals compares identity, not field values.
 */
class SupportDetail(
    val session: SupportSession,
    val home: SupportHome?,
    val requests: List<SupportRequest>,
    // Null when no customer is attached to this session.
    val customer: SupportCustomer? = null,
)
