package ca.ls3.softphone.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Removes the tray menu when the effect leaves composition. */
internal class TrayMenuDisposable : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() { TrayMenu.remove() }
}
