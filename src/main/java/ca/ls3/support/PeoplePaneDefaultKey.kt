/*
 * Key function that returns null for any item it is given.
 */
package ca.ls3.support

private object PeoplePaneDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
