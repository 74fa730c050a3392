/*
 * Holds one calendar's settings; unless set, it is visible, writable, not stale, at level "own",
 * and counts as remote only when kind equals "remote".
 */
package ca.ls3.support

data class CalCalendar(
    val id: Int, val name: String, val color: String,
    val visible: Boolean = true, val level: String = "own", val kind: String = "",
    val connection: Int? = null,
    val stale: Boolean = false,
    // Writable by the signed-in user.
    val canWrite: Boolean = true,
) { val remote get() = kind == "remote" }
