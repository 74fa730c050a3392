package ca.ls3.support

/**
 * `{ set(!on) }` — flips the boolean.
 */
internal class FlipOnClick(private val set: (Boolean) -> Unit, private val on: Boolean) : () -> Unit {
    /**
     * The value of on is fixed at construction, so every call passes the same negated value.
     */
    override fun invoke() = set(!on)
}
