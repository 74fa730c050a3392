package ca.ls3.support

/**
 * Each label matches its constant's name.
 */
private enum class ListFilter(val label: String) {
    All("All"), Unread("Unread"), Channels("Channels"), Private("Private")
}
