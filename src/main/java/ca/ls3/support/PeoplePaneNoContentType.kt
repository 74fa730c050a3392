/*
 * Content-type function that returns null for every item it gets.
 */
package ca.ls3.support

object PeoplePaneNoContentType : (Any) -> Nothing? { override fun invoke(it: Any) = null }
