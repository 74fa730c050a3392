/*
 * Orders DM requests newest first.
 */
package ca.ls3.support

import kotlin.comparisons.compareValues

/** Newest DM request first. */
class DmRequestTimeDescendingComparator : Comparator<DmRequest> {

    /**
     * Passing b before a reverses ascending time order.
     */
    override fun compare(a: DmRequest, b: DmRequest): Int =
        compareValues(b.time, a.time)
}
