/*
 * Runs Session.activate for the email-code step with the app state's connect input, the step's
 * challenge and d, returning its result.
 */
package ca.ls3.support

import kotlin.Result

internal class AppStateConfirmEmailCode(
    private val appState: AppState,
    private val step: Session.Activation.NeedEmailCode,
    private val d: String,
) : suspend () -> Result<Session.Activation> {
    override suspend operator fun invoke(): Result<Session.Activation> =
        Session.activate(appState.connectInput, step.challenge, d)
}
