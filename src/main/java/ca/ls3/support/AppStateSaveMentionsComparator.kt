/*
 * Orders room entries by the Long in each pair, largest first; the Int and T play no part.
 */
package ca.ls3.support

import de.connect2x.trixnity.core.model.RoomId
import java.util.Comparator

class AppStateSaveMentionsComparator<T> : Comparator<Map.Entry<RoomId, Pair<Int, Long>>> {
    override fun compare(a: Map.Entry<RoomId, Pair<Int, Long>>, b: Map.Entry<RoomId, Pair<Int, Long>>) =
        compareValues(b.value.second, a.value.second)
}
