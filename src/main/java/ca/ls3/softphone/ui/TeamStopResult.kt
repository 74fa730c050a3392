package ca.ls3.softphone.ui

import androidx.compose.runtime.DisposableEffectResult

/** Stops the team's polling when the effect leaves composition. */
class TeamStopResult(private val team: TeamState) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        team.stop()
    }
}
