/*
 * Adapts a flow of nullable login states into a Boolean flow via TrueMapCollector.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LoginStateMapFlow(
    private val flow: Flow<MatrixClient.LoginState?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect starts a fresh collection of the wrapped flow.
        flow.collect(TrueMapCollector(collector))
    }
}
