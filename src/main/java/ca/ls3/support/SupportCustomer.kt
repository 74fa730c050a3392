/*
 * Holds one support customer as an immutable value: six fields are required, and every later field
 * has a default, so callers can set only what they know by name.
 */
package ca.ls3.support

data class SupportCustomer(
    val name: String,
    val account: String,
    val street: String,
    val city: String,
    val status: String,
    val others: Int,
    val source: String = "",
    val unit: String = "",
    val building: String = "",
    val phone: String = "",
    val email: String = "",
    val services: List<String> = emptyList(),
    val openTickets: Int = 0,
    val link: String = "",
    val note: String = "",
    val spare: Boolean = false,
    val billing: SupportBilling? = null,
)
