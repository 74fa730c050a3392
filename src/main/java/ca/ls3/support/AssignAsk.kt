package ca.ls3.support

/** What was typed in a session, the account and name it matched, and whether that is new. */
data class AssignAsk(val session: Int, val typed: String, val account: String, val name: String, val new: Boolean)
