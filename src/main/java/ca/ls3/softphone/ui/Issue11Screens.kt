package ca.ls3.softphone.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Placeholders for the Settings pages, the Network tab, the team board and the PBX chat thread,
// which replace this file.

@Composable
internal fun SettingsTab(state: AppState) = Placeholder(state, "Settings")

@Composable
internal fun NetworkTab(state: AppState) = Placeholder(state, "Network")

@Composable
internal fun TeamBoard(state: AppState) = Placeholder(state, "Team")

@Composable
internal fun PbxChat(state: AppState) = Placeholder(state, "Chats")

@Composable
private fun Placeholder(state: AppState, title: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(title, color = state.colors.muted, fontFamily = sans) }
}
