package ca.ls3.softphone.desktop

/** Tells the support chat whether the window has focus. */
internal fun reportWindowFocus(focused: Boolean) {
    // The flag is forwarded as given, with no filtering or debouncing.
    SupportChat.windowFocused(focused)
}
