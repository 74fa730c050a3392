/*
 * Holds one support request: its number, title, whether it is open, and who solved it.
 */
package ca.ls3.support

data class SupportRequest(
    val n: Int,
    val title: String,
    val open: Boolean,
    val solvedBy: String,
)
