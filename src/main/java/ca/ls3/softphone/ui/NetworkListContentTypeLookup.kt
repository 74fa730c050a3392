package ca.ls3.softphone.ui

/**
 * Maps an item index to the content type computed from the item at that position.
 */
class NetworkListContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Index must lie in 0 until items.size, or the lookup throws first.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
