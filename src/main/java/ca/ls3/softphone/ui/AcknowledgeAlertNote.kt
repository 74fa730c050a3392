/*
 * Acts as a note callback that acknowledges the bound alert on the network state, passing the note
 * along.
 */
package ca.ls3.softphone.ui

import ca.ls3.softphone.core.NetAlert

internal class AcknowledgeAlertNote(
    private val net: NetworkState,
    private val alert: NetAlert,
) : (String) -> Unit {
    override fun invoke(note: String) {
        net.acknowledge(alert, note)
    }
}
