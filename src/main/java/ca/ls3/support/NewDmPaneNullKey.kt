/*
 * Key function that discards its argument and always yields null.
 */
package ca.ls3.support

private object NewDmPaneNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
