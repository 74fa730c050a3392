package ca.ls3.softphone.ui

/**
 * One audio output route and whether it's the active one.
 */
data class AudioRoute(val id: String, val label: String, val active: Boolean)
