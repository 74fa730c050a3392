/*
 * Groups three strings into one immutable value compared field by field.
 */
package ca.ls3.support

data class NetTicket(
    val host: String,
    val company: String,
    val ticket: String
)
