package ca.ls3.softphone.ui

import androidx.compose.runtime.MutableState

/**
 * Other tabs are left as they are; narrow layouts keep Recents.
 */
internal fun mainScreenSelectKeypad(
    wide: Boolean,
    tab: MutableState<Tab>,
) {
    // Wide layout: switch from Recents to the dialer.
    if (wide && tab.value == Tab.Recents) tab.value = Tab.Keypad
}
