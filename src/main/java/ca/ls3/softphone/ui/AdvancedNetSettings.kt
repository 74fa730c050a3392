package ca.ls3.softphone.ui

/**
 * User settings edited through the Advanced Network dialog and persisted by the host:
 * local-proxy routing (with its port) and whole-device routing, plus an app list.
 */
data class AdvancedNetSettings(
    val proxy: Boolean,
    val port: Int,
    val whole: Boolean,
    val list: List<String>
)
