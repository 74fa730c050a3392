/*
 * Sorts pairs by their channel's lastActivity in descending order by swapping the arguments to
 * compareValues.
 */
package ca.ls3.support

import kotlin.Pair

class ChannelPairActivityDescendingComparator<T> : Comparator<Pair<T, Channel>> {
    override fun compare(a: Pair<T, Channel>, b: Pair<T, Channel>): Int =
        compareValues(b.second.lastActivity, a.second.lastActivity)
}
