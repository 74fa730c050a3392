package ca.ls3.support

/**
 * `{ null }` — always returns null for any item.
 */
object NoKey : (Any?) -> Void? {
    /**
     * Returns null for every input, including null; the argument is never read.
     */
    override fun invoke(it: Any?): Void? = null
}
