/*
 * Looks up the content type of the managed person at a list index.
 */
package ca.ls3.support

class PeoplePaneContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<AppState.ManagedPerson>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
