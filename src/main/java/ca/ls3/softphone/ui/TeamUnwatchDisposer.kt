package ca.ls3.softphone.ui

import androidx.compose.runtime.DisposableEffectResult

// Stops watching the team when the effect leaves the composition.
internal class TeamUnwatchDisposer(private val team: TeamState) : DisposableEffectResult {
    /**
     * Also runs before a key change restarts the effect, not only on removal.
     */
    override fun dispose() {
        team.unwatch()
    }
}
