package ca.ls3.support

/** The billing summary of a support customer; amounts are null when the portal has none. */
data class SupportBilling(
    val nextBillDate: String,
    val monthly: Double?,
    val balance: Double?,
    val pastDue: Double?,
    val nextDueDate: String,
    val autopay: Boolean,
    val cycle: String,
)
