package ca.ls3.softphone.ui

import ca.ls3.softphone.core.NetNetwork
import ca.ls3.softphone.core.PairedNetwork

/**
 * Lambda that opens network [n] on the host of the paired network [pn].
 */
internal class NetworkOpenAction(
    private val net: NetworkState,
    private val pn: PairedNetwork,
    private val n: NetNetwork,
) : () -> Unit {
    /**
     * The host is read from pn on each call, not when the action is built.
     */
    override fun invoke() { net.openNetwork(pn.host, n) }
}
