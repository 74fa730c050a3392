package ca.ls3.softphone.ui

/**
 * Key provider for the thread's item list: hands the index and the item at that index to [key].
 */
class ThreadItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
