package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/** What the engine needs to register one line. */
data class AccountConfig(
    val label: String,
    val server: String,
    val port: Int,
    val user: String,
    val authUser: String,
    val password: String,
)

/** One SIP line as stored; [extension] is the SIP user. */
@Serializable
data class StoredAccount(
    val label: String,
    val server: String,
    val port: Int,
    val extension: String,
    val password: String,
    val enabled: Boolean = true,
    val ringtoneUri: String? = null,
    val ringtoneName: String? = null,
    val authUser: String = "",
) {
    constructor(label: String, server: String, user: String, authUser: String, port: Int = 5060, password: String = "") :
        this(label, server, port, user, password, authUser = authUser)

    /** A blank or "-" auth user means the extension signs in as itself. */
    fun toConfig(): AccountConfig =
        AccountConfig(label, server, port, extension, authUser.takeUnless { it.isBlank() || it == "-" } ?: extension, password)
}

/** The settings key for "Do Not Disturb on this device" on the line [label]. */
fun dndKey(label: String): String = "dnd.$label"
