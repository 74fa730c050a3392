/*
 * Turns an item key function into a lookup by list index.
 */
package ca.ls3.support

private class PeoplePaneItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
