/*
 * Filters a nullable login-state stream so that only LOGGED_OUT values reach the non-null
 * downstream collector.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient

import kotlinx.coroutines.flow.FlowCollector

class LoggedOutCollector(
    private val downstream: FlowCollector<MatrixClient.LoginState>
) : FlowCollector<MatrixClient.LoginState?> {
    override suspend fun emit(value: MatrixClient.LoginState?) {
        // Null values and every other login state are dropped without being passed on.
        if (value == MatrixClient.LoginState.LOGGED_OUT) {
            downstream.emit(value)
        }
    }
}
