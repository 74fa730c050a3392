package ca.ls3.support

/**
 * Only freq is required; every other field has a default.
 */
data class RepeatChoice(
    val freq: String, val interval: Int = 1,
    val days: Set<String> = emptySet(),
    val until: String? = null,
    val count: Int? = null,
    val custom: Boolean = false,
)
