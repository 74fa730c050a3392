package ca.ls3.softphone.ui

/**
 * Content type provider for the thread's item list; every item shares the default (null) type.
 */
class ThreadItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item still makes an out-of-range index throw.
        items[index]
        return null
    }
}
