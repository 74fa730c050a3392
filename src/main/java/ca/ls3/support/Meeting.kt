package ca.ls3.support

/**
 * A meeting in a Meet room; [starts] is in epoch seconds. [status] is the invitee's answer
 * ("NEEDS-ACTION" until given) or "HOST" for the host.
 */
data class Meeting(
    val meet: String,
    val company: String,
    val room: String,
    val subj: String,
    val starts: Long,
    val mins: Int,
    val host: Boolean,
    val link: String,
    val hostLink: String,
    val status: String,
    val invited: Int,
    val coming: Int,
    val canCancel: Boolean = false,
) {
    /** Still waiting for the signed-in user's answer. */
    val waiting: Boolean get() = !host && status == "NEEDS-ACTION"
}

/** Colleagues offered by the booking form in previews. */
internal val PREVIEW_PEOPLE = listOf(1 to "Casey Rowe", 2 to "Jordan Lee", 3 to "Dana Fox")
