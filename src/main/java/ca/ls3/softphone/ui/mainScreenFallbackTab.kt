package ca.ls3.softphone.ui

import androidx.compose.runtime.MutableState

internal fun mainScreenFallbackTab(
    visible: List<Tab>,
    tab: MutableState<Tab>,
) {
    // A tab that is no longer visible falls back to the first visible tab (or Settings); Settings itself is left alone.
    if (tab.value != Tab.Settings && tab.value !in visible) {
        // With no visible tabs Settings is chosen, which the check above always accepts.
        tab.value = visible.firstOrNull() ?: Tab.Settings
    }
}
