package ca.ls3.support

/**
 * `{ key(items[it]) }` — the key of item [index].
 */
class KeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; key receives the item, never
     * the index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
