package ca.ls3.support

/** A group row with its member count. */
data class PublicGroup(val id: Int, val name: String, val members: Int)
