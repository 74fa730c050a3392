/*
 * Holds a company's role, add permission and nullable parent, used and limit values.
 */
package ca.ls3.support

data class FileCompany(
    val id: Int,
    val name: String,
    val parent: Int?,
    val role: String,
    val canAdd: Boolean,
    val used: Long?,
    val limit: Long?,
)
