package ca.ls3.softphone.ui

import androidx.compose.runtime.DisposableEffectResult

// Clears the chat-rail-hosted flag when the effect leaves the composition.
internal class ChatRailHostedDisposer : DisposableEffectResult {
    /**
     * Resets the flag on every disposal, including key changes that restart the effect.
     */
    override fun dispose() {
        Platform.chatRailHosted(false)
    }
}
