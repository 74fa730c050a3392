/*
 * Describes one release as serializable data; every field has a default, so decoding tolerates
 * missing keys.
 */
package ca.ls3.support

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseInfo(
    val version: String = "",
    val file: String = "",
    val md5: String = "",
    val bytes: Long = 0,
    val notes: String = "",
)
