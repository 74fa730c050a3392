/*
 * Looks up items[index] and returns the key computed from it.
 */
package ca.ls3.support

private class NewDmPaneKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
