package ca.ls3.softphone.ui

/**
 * Hooks for the Advanced Network settings: local-proxy routing and whole-device routing.
 * Injected by the host.
 */
class AdvancedNetHooks(
    /** Current editable settings. */
    val get: () -> AdvancedNetSettings,
    /** Persist the new settings; null when saved, else a user-facing error line. */
    val save: (AdvancedNetSettings) -> String?,
    /** Current live status text. */
    val status: () -> String,
    /** Whether local-proxy routing is available. */
    val proxyOffered: Boolean,
    /** Whether whole-device routing is available. */
    val wholeOffered: Boolean
)
