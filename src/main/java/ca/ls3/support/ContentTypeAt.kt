package ca.ls3.support

/**
 * `{ contentType(items[it]) }` — the content type of item [index].
 */
class ContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; contentType receives the item,
     * never the index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
