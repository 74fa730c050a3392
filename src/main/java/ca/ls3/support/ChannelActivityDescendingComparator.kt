package ca.ls3.support

import kotlin.comparisons.compareValues

/** Sort channels by most-recently active first. */
class ChannelActivityDescendingComparator : Comparator<Channel> {

    /**
     * Arguments are swapped, so the later lastActivity sorts first.
     */
    override fun compare(a: Channel, b: Channel): Int =
        compareValues(b.lastActivity, a.lastActivity)
}
