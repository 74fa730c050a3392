/*
 * Wraps a login-state flow so that each collection receives only its LOGGED_OUT emissions, using
 * LoggedOutCollector.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LoggedOutFlow(
    private val source: Flow<MatrixClient.LoginState?>,
) : Flow<MatrixClient.LoginState> {
    override suspend fun collect(collector: FlowCollector<MatrixClient.LoginState>) {
        // Each collect call builds a fresh filter, so separate collectors share no state.
        source.collect(LoggedOutCollector(collector))
    }
}
