package ca.ls3.support

/**
 * `{ set(it) }` — forwards a boolean to [set].
 */
internal class ForwardSetter(private val set: (Boolean) -> Unit) : (Boolean) -> Unit {
    /**
     * Passes the value through unchanged; set runs on every call, including repeated equal values.
     */
    override fun invoke(it: Boolean) = set(it)
}
