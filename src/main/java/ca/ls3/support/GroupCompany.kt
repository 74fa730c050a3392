package ca.ls3.support

/**
 * Pairs a company with a role; canStart holds only for "member" or "admin".
 */
data class GroupCompany(val id: Int, val space: String, val name: String, val role: String) {
    val canStart: Boolean get() = role == "member" || role == "admin"
}
