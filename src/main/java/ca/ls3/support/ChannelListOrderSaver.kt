package ca.ls3.support

// Forwards a channel order to AppState.saveOrder.
class ChannelListOrderSaver(private val state: AppState) : (List<String>) -> Unit {
    /**
     * Lets the saver be passed wherever a (List<String>) -> Unit callback is expected.
     */
    override fun invoke(order: List<String>) = state.saveOrder(order)
}
