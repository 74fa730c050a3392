package ca.ls3.support

/**
 * One person as a data class, compared by its id, name, mxid and role.
 */
data class GroupPerson(val id: Int, val name: String, val mxid: String, val role: String)
