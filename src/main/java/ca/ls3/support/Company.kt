package ca.ls3.support

import de.connect2x.trixnity.core.model.RoomId

/**
 * A company tied to a space room; parent fields default to empty, both flags to false.
 */
data class Company(
    val spaceId: RoomId,
    val name: String,
    val logoMxc: String?,
    val status: String,
    val note: String,
    val color: String,
    val channels: List<Channel>,
    val parentId: String = "",
    /** The parent company's name. */
    val parentName: String = "",
    /** Whether the company is marked private. */
    val `private`: Boolean = false,
    /** True when the group is shown only as a heading. */
    val headingOnly: Boolean = false,
    /** The company's kind, such as [COMPANY_PROVIDER_TYPE]; "" when unset. */
    val type: String = "",
    /** True for the signed-in user's own company. */
    val isOwn: Boolean = false,
)
