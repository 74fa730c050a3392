/*
 * Orders channels by name, ignoring case.
 */
package ca.ls3.support

import kotlin.comparisons.compareValues

/** Sort channels by name, case-insensitively. */
class ChannelNameComparator : Comparator<Channel> {

    /**
     * Names differing only in case compare as equal.
     */
    override fun compare(a: Channel, b: Channel): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
