package ca.ls3.support

/**
 * Four list filters visible within the module, each with a label matching its constant's name.
 */
internal enum class ListFilter(val label: String) {
    All("All"), Unread("Unread"), Channels("Channels"), Private("Private")
}
