/*
 * Maps every login-state emission, null included, to true, so downstream learns only that the
 * source emitted.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient

import kotlinx.coroutines.flow.FlowCollector

class TrueMapCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<MatrixClient.LoginState?> {
    override suspend fun emit(value: MatrixClient.LoginState?) {
        downstream.emit(true)
    }
}
