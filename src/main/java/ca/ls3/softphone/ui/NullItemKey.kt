/*
 * A key function that ignores its item and always returns null.
 */
package ca.ls3.softphone.ui

internal object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?) = null
}
