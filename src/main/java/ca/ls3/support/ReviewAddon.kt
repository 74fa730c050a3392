package ca.ls3.support

/** Add-on entry: its key, display name, optional monthly price, and the channels and packs it brings. */
data class ReviewAddon(
    val key: String,
    val name: String,
    val monthly: Double?,
    val channels: List<String> = emptyList(),
    val packs: List<String> = emptyList(),
)
