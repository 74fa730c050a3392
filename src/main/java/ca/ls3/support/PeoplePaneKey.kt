/*
 * Maps a list index to the key computed for that person.
 */
package ca.ls3.support

class PeoplePaneKey(private val key: (Any) -> Any, private val items: List<AppState.ManagedPerson>) : (Int) -> Any { override fun invoke(index: Int): Any {
        return key(items[index])
    } }
