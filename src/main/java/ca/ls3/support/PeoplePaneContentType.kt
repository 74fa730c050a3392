package ca.ls3.support

private class PeoplePaneContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; the item there goes to contentType.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
