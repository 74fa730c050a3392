package ca.ls3.support

/**
 * Describes one group within a company; parent is null unless one is passed.
 */
data class GroupInfo(
    val id: Int,
    val room: String,
    val name: String,
    val visibility: String,
    val company: Int,
    val canManage: Boolean,
    val parent: Int? = null)
