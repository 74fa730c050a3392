/*
 * Orders outbox messages by creation time so that the newest message comes first.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.store.RoomOutboxMessage

import kotlin.comparisons.compareValues

class CreatedAtDescendingComparator : Comparator<RoomOutboxMessage<*>> {
    /**
     * Swapping the arguments reverses order: a at 5 and b at 9 gives compareValues(9, 5) > 0, so a
     * sorts after b.
     */
    override fun compare(a: RoomOutboxMessage<*>, b: RoomOutboxMessage<*>): Int {
        // Sort descending by createdAt (newest first)
        return compareValues(b.createdAt, a.createdAt)
    }
}
