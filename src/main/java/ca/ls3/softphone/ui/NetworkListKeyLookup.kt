package ca.ls3.softphone.ui

/**
 * Maps an item index to the key computed from the item at that position.
 */
class NetworkListKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside 0 until items.size throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
