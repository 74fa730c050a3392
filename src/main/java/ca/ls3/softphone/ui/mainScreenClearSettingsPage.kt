/*
 * Forgets the open settings subpage whenever a tab other than Settings is selected.
 */
package ca.ls3.softphone.ui

import androidx.compose.runtime.MutableState

internal fun mainScreenClearSettingsPage(
    tab: MutableState<Tab>,
    settingsPage: MutableState<SetPage?>,
) {
    if (tab.value != Tab.Settings) settingsPage.value = null
}
