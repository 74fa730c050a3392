/*
 * Holds one connection's provider, email, status, error text and optional last sync.
 */
package ca.ls3.support

data class CalConnection(
    val id: Int, val provider: String, val email: String,
    val status: String,
    val error: String, val lastSync: String?,
)
