package ca.ls3.support

/** One file (or folder when folder == true). */
data class FileEntry(
    val ref: String,
    val folder: Boolean,
    val name: String,
    val size: Long,
    val mime: String,
    val company: Int,
    val companyName: String,
    val by: String,
    val at: String,
    val canManage: Boolean,
    val visibility: String,
    val channelId: Int?,
    val channelName: String?,
    val people: List<GroupPerson>,
)
